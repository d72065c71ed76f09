/*
 * Stand-in for the business server's routes of the sale (restaurant) area: saloons and tables with
 * their owner and locks, the sale groups and goods the app caches, one sell buffer per table and
 * bill with its lines, comments (modifiers) and additions, selection packages and fixed-price
 * menus, the bill's client and document type, closing a bill into a document, bank accounts and
 * sale options, e-menu calls and orders, and the Viva Wallet card terminal.
 *
 * Data (sale.json): "saloons" {id, sub_id, name}; "tables" {id, saloon_id, name, owner_id (0 =
 * free), locked_accounts (bills that take no goods), emenu_order (1 = open e-menu order)};
 * "sell_buffers" {table_id, account_id, client_id, doc_type, lines: [{id, stock_id, name,
 * quantity, base_price, price (base + additions), sent (sent to the kitchen), izdadeno (0 normal,
 * 1 in progress, 2 made), ready, comments: [{id, name, comment_type (8 comment, 1 addition, 2 menu
 * part), quantity, price, sellbuy_id}]}]}; "sale_groups" {id, name, parent_id (-1 = top),
 * stk_tag} and "active_sale_groups"; "stock_comments" (comments every stock takes);
 * "additional_stocks", "selection_packages", "dynamic_menus" by stock id; "bank_accounts";
 * "sell_options"; "sale_documents" (closed bills); "emenu_notifications"; "viva_payments".
 * The goods themselves are common.json "stocks" with "sale_group" (their group), "comments"
 * (their own comments) and "required_modificator". A closed document that asked for a fiscal
 * receipt stays open for the receipt (Document_close 3 on its table) until the print area's
 * cart/fiskal-doc-set-status-0 records it (print.json "fiscal_receipts" status 0).
 *
 * Viva Wallet is a billing service: cart/pay-via-vivawallet waits a while for the outcome and
 * answers unpaid; only a test's own call of markVivaWalletPaid pays a session.
 */
package com.weltetia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


public class SaleRoutes {
    static final String INVALID_SESSION = "Невалидна сесия";

    static void register(StubServer s) {
        s.route("Saloons", req -> saloons(s, req));
        s.route("Tables", req -> tables(s, req));
        s.route("CanTakeUserTable", req -> canTakeUserTable(s, req));
        s.route("TableIsLocked", req -> tableIsLocked(s, req));
        s.route("get_sell_stockgroups", req -> activeGroups(s, req));
        s.route("Groups", req -> groups(s, req));
        s.route("CheckGStockAvailability", req -> removedItems(s, req));
        s.route("get_all_stocks_group", req -> allGroups(s, req));
        s.route("set_sell_stockgroups", req -> setActiveGroups(s, req));
        s.route("InsSellBuff", req -> insertLines(s, req));
        s.route("ManageSellBuff", req -> manageLines(s, req));
        s.route("get_basket_sum_info", req -> basketInfo(s, req));
        s.route("SellBuff", req -> sellBuffer(s, req));
        s.route("setSellBuffIzdade", req -> setLineState(s, req));
        s.route("PrintMedialDocument", req -> medialPrint(s, req));
        s.route("StocksComments", req -> stockComments(s, req));
        s.route("eMenu/get_additional_stocks", req -> additionalStocks(s, req));
        s.route("GetSelectionPackageStocks", req -> selectionPackage(s, req));
        s.route("getDynamicMenuFixPriceGroupsNstocks", req -> dynamicMenu(s, req));
        s.route("BillAccountsData", req -> bills(s, req));
        s.route("set_partner", req -> setPartner(s, req));
        s.route("BankAccounts", req -> bankAccounts(s, req));
        s.route("GetSellOptions", req -> sellOptions(s, req));
        s.route("endDocument", req -> endDocument(s, req));
        s.route("SetTableAccountInfo", req -> setTableAccountInfo(s, req));
        s.route("eMenu/get-tables-android", req -> emenuTables(s, req));
        s.route("e-menu/set-notification", req -> emenuSetNotification(s, req));
        s.route("cart/check-vivawallet-status", req -> vivaCheck(s, req));
        s.route("cart/pay-via-vivawallet", req -> vivaPay(s, req));
    }

    // ------------------------------------------------------------------ saloons and tables

    private static JsonObject saloons(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        for (JsonElement e : s.data.getAsJsonArray("saloons")) {
            JsonObject saloon = e.getAsJsonObject();
            if (saloon.get("sub_id").getAsInt() != req.integer("subId")) continue;
            JsonObject item = new JsonObject();
            item.addProperty("Id", saloon.get("id").getAsInt());
            item.addProperty("Name", saloon.get("name").getAsString());
            JsonObject tables = new JsonObject();
            tables.add("Data", tablesOf(s, saloon.get("id").getAsInt(), false));
            item.add("TabelsData", tables);
            list.add(item);
        }
        out.addProperty("Error", "");
        out.add("Data", list);
        return out;
    }

    private static JsonObject tables(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        boolean onlyEmenu = req.body.has("isEmenu") && req.body.get("isEmenu").getAsBoolean();
        out.addProperty("Error", "");
        out.add("Data", tablesOf(s, req.integer("saloonId"), onlyEmenu));
        return out;
    }

    private static JsonArray tablesOf(StubServer s, int saloonId, boolean onlyEmenu) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("tables")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("saloon_id").getAsInt() != saloonId) continue;
            if (onlyEmenu && t.get("emenu_order").getAsInt() == 0) continue;
            list.add(tableRow(s, t));
        }
        return list;
    }

    /** One table as the app reads it: the sum of each bill with goods, owner, e-menu flags and open fiscal document. */
    private static JsonObject tableRow(StubServer s, JsonObject t) {
        int tableId = t.get("id").getAsInt();
        JsonArray accounts = new JsonArray();
        double sum = 0;
        for (JsonElement e : s.data.getAsJsonArray("sell_buffers")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("table_id").getAsInt() != tableId || b.getAsJsonArray("lines").size() == 0) continue;
            double billSum = bufferTotal(b);
            sum += billSum;
            JsonObject acc = new JsonObject();
            acc.addProperty("Id", b.get("account_id").getAsInt());
            acc.addProperty("Sum", round(billSum));
            accounts.add(acc);
        }
        JsonObject pending = pendingFiscalDocument(s, tableId, -1);
        if (pending != null && accounts.size() == 0) {
            JsonObject acc = new JsonObject();
            acc.addProperty("Id", pending.get("account_id").getAsInt());
            acc.addProperty("Sum", pending.get("total").getAsDouble());
            accounts.add(acc);
            sum += pending.get("total").getAsDouble();
        }
        int ownerId = t.get("owner_id").getAsInt();
        JsonObject owner = user(s, ownerId);
        boolean notification = false;
        for (JsonElement e : s.data.getAsJsonArray("emenu_notifications"))
            notification |= e.getAsJsonObject().get("table_id").getAsInt() == tableId;

        JsonObject row = new JsonObject();
        row.addProperty("Id", tableId);
        row.addProperty("Name", t.get("name").getAsString());
        row.addProperty("Sum", round(sum));
        row.addProperty("HandlerName", owner == null ? "" : owner.get("name").getAsString());
        row.addProperty("HandlerId", ownerId);
        row.addProperty("HaveEmenuorder", t.get("emenu_order").getAsInt());
        row.addProperty("Document_close", pending == null ? 0 : 3);
        row.addProperty("Doc_id", pending == null ? 0 : pending.get("id").getAsLong());
        row.addProperty("KasId", tableId);
        row.add("AccountsSum", accounts);
        row.addProperty("HaveEmenuNotification", notification ? 1 : 0);
        return row;
    }

    /** Whether the session's user may take over a table served by check_user. */
    private static JsonObject canTakeUserTable(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        int me = userId(req);
        boolean allowed = me == req.integer("check_user");
        for (JsonElement e : s.data.getAsJsonArray("table_takeover_users"))
            allowed |= e.getAsInt() == me;
        out.addProperty("Error", "");
        out.addProperty("Data", allowed);
        return out;
    }

    private static JsonObject tableIsLocked(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonObject t = table(s, req.integer("safe_id"));
        if (t == null) return error(out, "Error", "Няма такава маса");
        out.addProperty("Error", "");
        out.addProperty("Data", isLocked(t, req.integer("account_id")));
        return out;
    }

    // ------------------------------------------------------------------ groups and goods

    /** The groups active for sale, as [{gr_id}]. */
    private static Object activeGroups(StubServer s, StubServer.Req req) {
        JsonArray list = new JsonArray();
        if (req.session == null) return list;
        for (JsonElement e : s.data.getAsJsonArray("active_sale_groups")) {
            JsonObject g = new JsonObject();
            g.addProperty("gr_id", e.getAsInt());
            list.add(g);
        }
        return list;
    }

    /** Rows for the app's local database: each asked group (tip 0) and its goods (tip 1). */
    private static JsonObject groups(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        int version = s.data.get("sale_row_version").getAsInt();
        boolean showQuantity = req.body.has("showQuantity") && req.body.get("showQuantity").getAsBoolean();
        String store = String.valueOf(req.integer("sub_id"));
        JsonArray rows = new JsonArray();
        for (JsonElement id : req.body.getAsJsonArray("groupsId")) {
            JsonObject g = group(s, id.getAsInt());
            if (g == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", g.get("id").getAsInt());
            row.addProperty("name", g.get("name").getAsString());
            row.addProperty("comments", "[]");
            row.addProperty("tip", 0);
            row.addProperty("pid", g.get("parent_id").getAsInt());
            row.addProperty("stkType", 0);
            row.addProperty("reqModifier", 0);
            row.addProperty("quantity", 0);
            row.addProperty("location", "");
            row.addProperty("adress", "");
            row.addProperty("active_touch", 1);
            row.addProperty("price", 0);
            row.addProperty("image", "");
            row.addProperty("stk_tag", g.get("stk_tag").getAsInt());
            rows.add(row);
            for (JsonElement e : s.data.getAsJsonArray("stocks")) {
                JsonObject st = e.getAsJsonObject();
                if (!st.has("sale_group") || st.get("sale_group").getAsInt() != g.get("id").getAsInt()) continue;
                JsonObject r = new JsonObject();
                r.addProperty("id", st.get("id").getAsInt());
                r.addProperty("name", st.get("name").getAsString());
                r.addProperty("comments", st.has("comments") ? st.get("comments").toString() : "[]");
                r.addProperty("tip", 1);
                r.addProperty("pid", g.get("id").getAsInt());
                r.addProperty("stkType", st.get("stk_type").getAsInt());
                r.addProperty("reqModifier", st.has("required_modificator") ? st.get("required_modificator").getAsInt() : 0);
                JsonObject q = st.getAsJsonObject("quantities");
                r.addProperty("quantity", showQuantity ? (q.has(store) ? q.get(store).getAsDouble() : 0) : -1);
                r.addProperty("location", st.get("location").getAsString());
                r.addProperty("adress", st.get("address").getAsString());
                r.addProperty("active_touch", 1);
                r.addProperty("price", salePrice(st));
                r.addProperty("image", "");
                r.addProperty("stk_tag", 0);
                rows.add(r);
            }
        }
        out.addProperty("Error", "");
        out.addProperty("groupsLastRowVersion", version);
        out.addProperty("stocksLastRowVersion", version);
        out.addProperty("picsLastRowVersion", version);
        out.add("data", rows);
        return out;
    }

    /** Rows taken out of sale under a group ({Id, Tip}); the app deletes them from its cache. */
    private static JsonObject removedItems(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("removed_sale_items")) {
            JsonObject item = e.getAsJsonObject();
            if (req.integer("groupId") < 0 || item.get("Pid").getAsInt() == req.integer("groupId")) {
                JsonObject r = new JsonObject();
                r.add("Id", item.get("Id"));
                r.add("Tip", item.get("Tip"));
                list.add(r);
            }
        }
        out.addProperty("Error", "");
        out.add("Data", list);
        return out;
    }

    /** The group tree with the active groups checked: {Error, Data:[{Name, Groups:[{Id, Name, Checked, Groups}]}]}. */
    private static JsonObject allGroups(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonObject page = new JsonObject();
        page.addProperty("Name", "Групи");
        page.add("Groups", groupTree(s, -1));
        JsonArray pages = new JsonArray();
        pages.add(page);
        out.addProperty("Error", "");
        out.add("Data", pages);
        return out;
    }

    private static JsonArray groupTree(StubServer s, int parentId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("sale_groups")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("parent_id").getAsInt() != parentId) continue;
            JsonObject item = new JsonObject();
            item.addProperty("Id", g.get("id").getAsInt());
            item.addProperty("Name", g.get("name").getAsString());
            item.addProperty("Checked", contains(s.data.getAsJsonArray("active_sale_groups"), g.get("id").getAsInt()));
            item.add("Groups", groupTree(s, g.get("id").getAsInt()));
            list.add(item);
        }
        return list;
    }

    private static JsonObject setActiveGroups(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonArray groups = new JsonArray();
        for (JsonElement e : req.body.getAsJsonArray("items"))
            if (group(s, e.getAsInt()) != null && !contains(groups, e.getAsInt())) groups.add(e.getAsInt());
        s.data.add("active_sale_groups", groups);
        s.data.addProperty("sale_row_version", s.data.get("sale_row_version").getAsInt() + 1);
        out.addProperty("Error", "");
        return out;
    }

    // ------------------------------------------------------------------ sell buffer

    /** Adds the goods to the bill of terminal_info; the table becomes the user's when it was free. */
    private static JsonObject insertLines(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        out.addProperty("FiscalDeviceUID", "");
        out.addProperty("FiscalMemoryUID", "");
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonObject terminal = req.body.getAsJsonObject("terminal_info");
        JsonObject t = table(s, terminal.get("kasadescr_id").getAsInt());
        int accountId = terminal.get("account_id").getAsInt();
        if (t == null) return error(out, "Error", "Няма такава маса");
        if (isLocked(t, accountId)) return error(out, "Error", "Сметката е заключена.");
        int owner = t.get("owner_id").getAsInt();
        if (owner != 0 && owner != userId(req) && !canTakeOver(s, userId(req)))
            return error(out, "Error", "Масата се обслужва от друг потребител.");

        JsonObject buffer = buffer(s, t.get("id").getAsInt(), accountId, true);
        long lineId = 0;
        for (JsonElement e : req.body.getAsJsonArray("stocks_data")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject st = stock(s, item.get("stock_id").getAsInt());
            if (st == null) return error(out, "Error", "Няма такава стока: " + item.get("stock_id").getAsInt());
            lineId = s.data.get("last_buffer_line_id").getAsLong() + 1;
            s.data.addProperty("last_buffer_line_id", lineId);
            JsonObject line = new JsonObject();
            line.addProperty("id", lineId);
            line.addProperty("stock_id", st.get("id").getAsInt());
            line.addProperty("name", st.get("name").getAsString());
            line.addProperty("quantity", item.get("quantity").getAsDouble());
            // A price below zero (a stock added by id from the bill) takes the stock's sale price.
            double price = item.get("price_wdds").getAsDouble();
            line.addProperty("base_price", price < 0 ? salePrice(st) : price);
            line.add("comments", lineComments(s, item.getAsJsonArray("comment_info"), "text"));
            line.addProperty("sent", false);
            line.addProperty("izdadeno", 0);
            line.addProperty("ready", 0);
            pricing(s, line);
            buffer.getAsJsonArray("lines").add(line);
        }
        t.addProperty("owner_id", userId(req));
        out.addProperty("Error", "");
        out.addProperty("Data", true);
        out.addProperty("BufferId", lineId);
        return out;
    }

    /** update=true changes quantity and comments of unsent lines; update=false deletes the lines. */
    private static JsonObject manageLines(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "errorMessage", INVALID_SESSION);
        boolean update = req.body.get("update").getAsBoolean();
        for (JsonElement e : req.body.getAsJsonArray("itemsArr")) {
            JsonObject item = e.getAsJsonObject();
            int tableId = item.get("safe_id").getAsInt();
            JsonObject buffer = buffer(s, tableId, item.get("account_id").getAsInt(), false);
            JsonObject line = buffer == null ? null : line(buffer, item.get("id").getAsLong());
            if (line == null) return error(out, "errorMessage", "Редът не е намерен в сметката.");
            if (!update) {
                buffer.getAsJsonArray("lines").remove(line);
                freeTableIfEmpty(s, tableId);
                continue;
            }
            if (isLocked(table(s, tableId), item.get("account_id").getAsInt()))
                return error(out, "errorMessage", "Сметката е заключена.");
            if (line.get("sent").getAsBoolean())
                return error(out, "errorMessage", "Стоката вече е изпратена и не може да се променя.");
            line.addProperty("quantity", item.get("quantity").getAsDouble());
            line.add("comments", lineComments(s, item.getAsJsonArray("comments"), "text"));
            pricing(s, line);
        }
        out.addProperty("errorMessage", "");
        return out;
    }

    private static JsonObject basketInfo(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        JsonObject terminal = req.body.getAsJsonObject("terminal_info");
        JsonObject buffer = buffer(s, terminal.get("kasadescr_id").getAsInt(), terminal.get("account_id").getAsInt(), false);
        double quantity = 0;
        if (buffer != null)
            for (JsonElement e : buffer.getAsJsonArray("lines")) quantity += e.getAsJsonObject().get("quantity").getAsDouble();
        JsonObject client = buffer == null ? null : client(s, buffer.get("client_id").getAsInt());
        JsonObject sb = new JsonObject();
        sb.addProperty("id", client == null ? 0 : client.get("id").getAsInt());
        sb.addProperty("name", client == null ? "" : client.get("name").getAsString());
        sb.addProperty("sb_money", client == null ? 0 : client.get("sb_money").getAsDouble());
        sb.addProperty("client_number", client == null ? "" : client.get("client_number").getAsString());
        out.addProperty("document_price_wdds", buffer == null ? 0 : round(bufferTotal(buffer)));
        out.addProperty("document_type", buffer == null ? 20 : buffer.get("doc_type").getAsInt());
        out.addProperty("document_quantity", (int) quantity);
        out.add("sb_info", sb);
        out.addProperty("editing_doc_list", "");
        out.addProperty("order_ex_pay_type", 0);
        out.addProperty("error_info", req.session == null ? INVALID_SESSION : "");
        return out;
    }

    /** The lines of one bill of a table. */
    private static JsonObject sellBuffer(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonArray list = new JsonArray();
        int accountId = req.integer("billNumber");
        JsonObject buffer = buffer(s, req.integer("tableId"), accountId, false);
        if (buffer != null)
            for (JsonElement e : buffer.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("Stk_Id", line.get("stock_id").getAsInt());
                row.addProperty("Id", line.get("id").getAsLong());
                row.addProperty("Name", line.get("name").getAsString());
                row.addProperty("Quantity", line.get("quantity").getAsDouble());
                row.addProperty("Price", line.get("price").getAsDouble());
                row.addProperty("HasBeenSend", line.get("sent").getAsBoolean());
                row.addProperty("BillId", accountId);
                row.addProperty("izdadeno", line.get("izdadeno").getAsInt());
                row.addProperty("IsStockReadyFromKitchen", line.get("ready").getAsInt());
                row.add("Comments", line.getAsJsonArray("comments"));
                list.add(row);
            }
        out.addProperty("Error", "");
        out.add("Data", list);
        return out;
    }

    private static JsonObject setLineState(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "error", INVALID_SESSION);
        long id = req.body.get("id").getAsLong();
        int status = req.integer("newStatus");
        if (status < 0 || status > 2) return error(out, "error", "Невалидно състояние");
        for (JsonElement e : s.data.getAsJsonArray("sell_buffers")) {
            JsonObject line = line(e.getAsJsonObject(), id);
            if (line != null) {
                line.addProperty("izdadeno", status);
                out.addProperty("error", "");
                return out;
            }
        }
        return error(out, "error", "Редът не е намерен в сметката.");
    }

    /** The print area prints the pre-bill; the bill's lines are then sent and no longer editable. */
    private static JsonObject medialPrint(StubServer s, StubServer.Req req) {
        JsonObject out = PrintRoutes.medialPrint(s, req);
        if (out.get("error").getAsString().isEmpty()) {
            JsonObject terminal = req.body.getAsJsonObject("terminal_info");
            JsonObject buffer = buffer(s, terminal.get("kasadescr_id").getAsInt(), terminal.get("account_id").getAsInt(), false);
            if (buffer != null)
                for (JsonElement e : buffer.getAsJsonArray("lines")) e.getAsJsonObject().addProperty("sent", true);
        }
        return out;
    }

    // ------------------------------------------------------------------ comments, additions, packages, menus

    /** The stock's own comments and the comments every stock takes (stkId 0: all of them). */
    private static JsonObject stockComments(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonArray list = new JsonArray();
        int stockId = req.integer("stkId");
        for (JsonElement e : s.data.getAsJsonArray("stocks")) {
            JsonObject st = e.getAsJsonObject();
            if ((stockId == 0 || st.get("id").getAsInt() == stockId) && st.has("comments"))
                for (JsonElement c : st.getAsJsonArray("comments"))
                    if (!containsComment(list, c.getAsJsonObject())) list.add(comment(c.getAsJsonObject()));
        }
        for (JsonElement c : s.data.getAsJsonArray("stock_comments")) list.add(comment(c.getAsJsonObject()));
        out.addProperty("Error", "");
        out.add("Data", list);
        return out;
    }

    /** The additions a stock takes, as a plain array [{name, stk_idnumb, stock_price}]. */
    private static Object additionalStocks(StubServer s, StubServer.Req req) {
        JsonArray list = new JsonArray();
        if (req.session == null) return list;
        JsonObject all = s.data.getAsJsonObject("additional_stocks");
        String key = String.valueOf(req.integer("stockId"));
        if (all.has(key))
            for (JsonElement e : all.getAsJsonArray(key)) {
                JsonObject st = stock(s, e.getAsInt());
                JsonObject item = new JsonObject();
                item.addProperty("name", st.get("name").getAsString());
                item.addProperty("stk_idnumb", st.get("id").getAsInt());
                item.addProperty("stock_price", salePrice(st));
                list.add(item);
            }
        return list;
    }

    private static JsonObject selectionPackage(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonObject all = s.data.getAsJsonObject("selection_packages");
        String key = String.valueOf(req.integer("stockID"));
        if (!all.has(key)) return error(out, "Error", "Стоката не е пакет за избор.");
        JsonArray list = new JsonArray();
        for (JsonElement e : all.getAsJsonArray(key)) {
            JsonObject st = stock(s, e.getAsInt());
            JsonObject item = new JsonObject();
            item.addProperty("Name", st.get("name").getAsString());
            item.addProperty("Tip", 1);
            item.addProperty("Price", salePrice(st));
            item.addProperty("Id", st.get("id").getAsInt());
            item.addProperty("Image", "");
            item.addProperty("StkType", st.get("stk_type").getAsInt());
            item.addProperty("ReqModifier", st.has("required_modificator") ? st.get("required_modificator").getAsInt() : 0);
            item.addProperty("comments", st.has("comments") ? st.get("comments").toString() : "[]");
            list.add(item);
        }
        out.addProperty("Error", "");
        out.add("Data", list);
        return out;
    }

    /** The groups of a fixed-price menu, each with its stocks as menu parts (comment_type 2, no price of their own). */
    private static JsonObject dynamicMenu(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "error", INVALID_SESSION);
        JsonObject all = s.data.getAsJsonObject("dynamic_menus");
        String key = String.valueOf(req.integer("stockID"));
        if (!all.has(key)) return error(out, "error", "Стоката не е меню.");
        JsonArray list = new JsonArray();
        for (JsonElement e : all.getAsJsonArray(key)) {
            JsonObject g = e.getAsJsonObject();
            JsonArray stocks = new JsonArray();
            for (JsonElement id : g.getAsJsonArray("stocks")) {
                JsonObject st = stock(s, id.getAsInt());
                JsonObject part = new JsonObject();
                part.addProperty("id", st.get("id").getAsInt());
                part.addProperty("name", st.get("name").getAsString());
                part.addProperty("comment_type", 2);
                part.addProperty("quantity", 1);
                part.addProperty("price", 0);
                stocks.add(part);
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", g.get("id").getAsInt());
            item.addProperty("name", g.get("name").getAsString());
            item.add("stocks", stocks);
            list.add(item);
        }
        out.addProperty("error", "");
        out.add("data", list);
        return out;
    }

    // ------------------------------------------------------------------ bills, client, closing

    /** Bills 1..totalAccounts of a table (more when a higher bill has goods), each with its total. */
    private static JsonObject bills(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        int tableId = req.integer("tableId");
        int count = Math.max(1, req.integer("totalAccounts"));
        for (JsonElement e : s.data.getAsJsonArray("sell_buffers")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("table_id").getAsInt() == tableId && b.getAsJsonArray("lines").size() > 0)
                count = Math.max(count, b.get("account_id").getAsInt());
        }
        JsonArray list = new JsonArray();
        for (int id = 1; id <= count; id++) {
            JsonObject b = buffer(s, tableId, id, false);
            JsonObject item = new JsonObject();
            item.addProperty("Id", id);
            item.addProperty("Total", b == null ? 0 : round(bufferTotal(b)));
            list.add(item);
        }
        out.addProperty("Error", "");
        out.add("Data", list);
        return out;
    }

    /** Sets the client (0 = none) and document type of the bill of terminal_info. */
    private static JsonObject setPartner(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "error_text", INVALID_SESSION);
        JsonObject partner = req.body.getAsJsonObject("SetPartner");
        JsonObject terminal = partner.getAsJsonObject("terminal_info");
        int clientId = partner.get("id").getAsInt();
        if (clientId != 0 && client(s, clientId) == null) return error(out, "error_text", "Няма такъв клиент.");
        if (table(s, terminal.get("kasadescr_id").getAsInt()) == null) return error(out, "error_text", "Няма такава маса");
        JsonObject buffer = buffer(s, terminal.get("kasadescr_id").getAsInt(), terminal.get("account_id").getAsInt(), true);
        buffer.addProperty("client_id", clientId);
        buffer.addProperty("doc_type", req.integer("doctype"));
        out.addProperty("error_text", "");
        return out;
    }

    private static JsonObject bankAccounts(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        out.addProperty("Error", "");
        out.add("Data", s.data.getAsJsonArray("bank_accounts"));
        return out;
    }

    private static JsonObject sellOptions(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        out.addProperty("Error", "");
        out.add("Data", s.data.getAsJsonArray("sell_options"));
        return out;
    }

    /**
     * Closes the bill of terminal_info into a document: records the payment, empties the bill and
     * frees the table when no bill of it has goods left. A document that asks for a fiscal receipt
     * stays open for it (see the top comment).
     */
    private static JsonObject endDocument(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        out.add("docID", null);
        if (req.session == null) return error(out, "error", INVALID_SESSION);
        JsonObject terminal = req.body.getAsJsonObject("terminal_info");
        int tableId = terminal.get("kasadescr_id").getAsInt();
        int accountId = terminal.get("account_id").getAsInt();
        JsonObject buffer = buffer(s, tableId, accountId, false);
        if (buffer == null || buffer.getAsJsonArray("lines").size() == 0) {
            if (pendingFiscalDocument(s, tableId, accountId) != null)
                return error(out, "error", "Документът е приключен, но няма издаден фискален бон.");
            return error(out, "error", "Няма стоки в сметката.");
        }
        int payType = req.integer("typeEndDocument");
        if (payType == 4 && buffer.get("client_id").getAsInt() <= 0)
            return error(out, "error", "За отложено плащане трябва да изберете контрагент!");
        if (payType == 1 && !containsId(s.data.getAsJsonArray("bank_accounts"), req.integer("Bank_id")))
            return error(out, "error", "Няма избрана банкова сметка.");

        long docId = s.data.get("last_sale_document_id").getAsLong() + 1;
        s.data.addProperty("last_sale_document_id", docId);
        JsonObject doc = new JsonObject();
        doc.addProperty("id", docId);
        doc.addProperty("table_id", tableId);
        doc.addProperty("account_id", accountId);
        doc.addProperty("total", round(bufferTotal(buffer)));
        doc.addProperty("pay_type", payType);
        doc.addProperty("pay_sum", req.body.get("paySum").getAsDouble());
        doc.addProperty("bank_id", req.integer("Bank_id"));
        doc.addProperty("card_type", req.integer("addpaytype"));
        doc.addProperty("client_id", buffer.get("client_id").getAsInt());
        doc.addProperty("doc_type", buffer.get("doc_type").getAsInt());
        doc.addProperty("fiscal", req.body.has("fiskal_print") && req.body.get("fiskal_print").getAsBoolean());
        doc.addProperty("user_id", userId(req));
        doc.add("lines", buffer.getAsJsonArray("lines").deepCopy());
        s.data.getAsJsonArray("sale_documents").add(doc);

        s.data.getAsJsonArray("sell_buffers").remove(buffer);
        freeTableIfEmpty(s, tableId);
        out.addProperty("error", "");
        out.addProperty("docID", String.valueOf(docId));
        return out;
    }

    /** The document type (DOCTYPE) and client (SELBUY_ID, -1 = none) the next document of the bill starts with. */
    private static JsonObject setTableAccountInfo(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        JsonObject info = req.body.getAsJsonObject("info");
        JsonObject terminal = req.body.getAsJsonObject("terminal_info");
        JsonObject buffer = buffer(s, terminal.get("kasadescr_id").getAsInt(), terminal.get("account_id").getAsInt(), false);
        if (buffer != null) {
            buffer.addProperty("doc_type", info.get("DOCTYPE").getAsInt());
            buffer.addProperty("client_id", Math.max(0, info.get("SELBUY_ID").getAsInt()));
        }
        out.addProperty("Error", "");
        return out;
    }

    // ------------------------------------------------------------------ e-menu

    /** Calls from e-menu guests and tables with open e-menu orders, for the chosen tables ([] = all). */
    private static JsonObject emenuTables(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        out.add("notification", new JsonArray());
        out.add("data", new JsonArray());
        out.addProperty("genId", s.data.get("emenu_gen_id").getAsLong());
        out.addProperty("buff_size", 0);
        if (req.session == null) return error(out, "error_information", INVALID_SESSION);
        JsonArray chosen = req.body.has("tables") ? req.body.getAsJsonArray("tables") : new JsonArray();
        int subId = req.integer("sub_id");
        for (JsonElement e : s.data.getAsJsonArray("emenu_notifications")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject t = table(s, n.get("table_id").getAsInt());
            if (!tableIn(s, t, chosen, subId)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("user_id", t.get("owner_id").getAsInt());
            item.addProperty("kasa_id", t.get("id").getAsInt());
            item.addProperty("table_name", t.get("name").getAsString());
            item.addProperty("id", n.get("id").getAsString());
            item.addProperty("type", n.get("type").getAsString());
            item.addProperty("additional_status", n.get("additional_status").getAsString());
            out.getAsJsonArray("notification").add(item);
        }
        for (JsonElement e : s.data.getAsJsonArray("tables")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("emenu_order").getAsInt() == 0 || !tableIn(s, t, chosen, subId)) continue;
            JsonObject owner = user(s, t.get("owner_id").getAsInt());
            JsonObject item = new JsonObject();
            item.addProperty("user_id", t.get("owner_id").getAsInt());
            item.addProperty("kasa_id", t.get("id").getAsInt());
            item.addProperty("table_name", t.get("name").getAsString());
            item.addProperty("operator_name", owner == null ? "" : owner.get("name").getAsString());
            out.getAsJsonArray("data").add(item);
        }
        out.addProperty("buff_size", out.getAsJsonArray("data").size());
        out.addProperty("error_information", "");
        return out;
    }

    /** Clears the guests' calls of a table. */
    private static JsonObject emenuSetNotification(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) return error(out, "Error", INVALID_SESSION);
        if (!"cancel_all_notifications".equals(req.str("status"))) return error(out, "Error", "Непознато действие");
        JsonArray kept = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("emenu_notifications"))
            if (e.getAsJsonObject().get("table_id").getAsInt() != req.integer("kasa_id")) kept.add(e);
        s.data.add("emenu_notifications", kept);
        s.data.addProperty("emenu_gen_id", s.data.get("emenu_gen_id").getAsLong() + 1);
        out.addProperty("Error", "");
        return out;
    }

    // ------------------------------------------------------------------ Viva Wallet

    /** Opens (or reports) the terminal session of a card payment; success means the terminal takes it. */
    private static JsonObject vivaCheck(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        JsonObject data = new JsonObject();
        if (req.str("client_id").isEmpty() || req.str("terminal_id").isEmpty()) {
            data.addProperty("message", "Invalid terminal credentials");
            out.addProperty("success", false);
            out.add("data", data);
            return out;
        }
        JsonObject payment = vivaPayment(s, req.str("session_id"));
        if (payment == null) {
            payment = new JsonObject();
            payment.addProperty("session_id", req.str("session_id"));
            payment.addProperty("terminal_id", req.str("terminal_id"));
            payment.addProperty("pc_name", req.str("pc_name"));
            payment.addProperty("amount", req.integer("amount"));
            payment.addProperty("status", "pending");
            s.data.getAsJsonArray("viva_payments").add(payment);
        }
        data.addProperty("message", "Session " + payment.get("status").getAsString());
        out.addProperty("success", true);
        out.add("data", data);
        return out;
    }

    /** Waits up to viva_wait_ms for the payment's outcome; an unpaid session times out. */
    private static JsonObject vivaPay(StubServer s, StubServer.Req req) throws InterruptedException {
        JsonObject out = new JsonObject();
        JsonObject data = new JsonObject();
        long deadline = System.currentTimeMillis() + s.data.get("viva_wait_ms").getAsLong();
        JsonObject payment = vivaPayment(s, req.str("session_id"));
        // wait() gives up the server's lock, so other requests and the test's own call run meanwhile.
        while ((payment == null || "pending".equals(payment.get("status").getAsString())) && System.currentTimeMillis() < deadline) {
            s.wait(Math.max(1, deadline - System.currentTimeMillis()));
            payment = vivaPayment(s, req.str("session_id"));
        }
        boolean paid = payment != null && "paid".equals(payment.get("status").getAsString());
        if (payment != null && !paid) payment.addProperty("status", "timed out");
        data.addProperty("message", paid ? "Transaction approved" : "The transaction timed out");
        data.addProperty("amount", payment == null ? 0 : payment.get("amount").getAsInt());
        out.addProperty("success", paid);
        out.add("data", data);
        return out;
    }

    /** The test's own call: the card holder paid this session at the terminal. */
    public static void markVivaWalletPaid(StubServer s, String sessionId) {
        synchronized (s) {
            JsonObject payment = vivaPayment(s, sessionId);
            if (payment == null) throw new IllegalArgumentException("no payment session " + sessionId);
            payment.addProperty("status", "paid");
            s.notifyAll();
        }
    }

    /** The test's own view of the card payment sessions the app opened, oldest first. */
    public static JsonArray vivaWalletPayments(StubServer s) {
        synchronized (s) {
            return s.data.getAsJsonArray("viva_payments").deepCopy();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject error(JsonObject out, String key, String text) {
        out.addProperty(key, text);
        return out;
    }

    private static int userId(StubServer.Req req) {
        return req.session.getAsJsonObject("user").get("id").getAsInt();
    }

    private static boolean canTakeOver(StubServer s, int userId) {
        return contains(s.data.getAsJsonArray("table_takeover_users"), userId);
    }

    private static JsonObject user(StubServer s, int id) {
        return byId(s.data.getAsJsonArray("users"), id);
    }

    private static JsonObject client(StubServer s, int id) {
        return byId(s.data.getAsJsonArray("clients"), id);
    }

    /** A table, or a till by its stk_idnumb: a finished client order's bill stands under the till, as a free table's. */
    private static JsonObject table(StubServer s, int id) {
        JsonObject t = byId(s.data.getAsJsonArray("tables"), id);
        JsonObject till = t == null ? OrdersRoutes.till(s, id) : null;
        if (till == null) return t;
        t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("name", till.get("kasa_name").getAsString());
        t.addProperty("owner_id", 0);
        t.add("locked_accounts", new JsonArray());
        return t;
    }

    private static JsonObject group(StubServer s, int id) {
        return byId(s.data.getAsJsonArray("sale_groups"), id);
    }

    private static JsonObject stock(StubServer s, int id) {
        return byId(s.data.getAsJsonArray("stocks"), id);
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static boolean containsId(JsonArray list, int id) {
        return byId(list, id) != null;
    }

    private static boolean contains(JsonArray list, int value) {
        for (JsonElement e : list)
            if (e.getAsInt() == value) return true;
        return false;
    }

    private static boolean isLocked(JsonObject table, int accountId) {
        return contains(table.getAsJsonArray("locked_accounts"), accountId);
    }

    /** Whether the table is in the chosen list ([{table_id}], empty = every table of the store). */
    private static boolean tableIn(StubServer s, JsonObject t, JsonArray chosen, int subId) {
        if (t == null) return false;
        JsonObject saloon = byId(s.data.getAsJsonArray("saloons"), t.get("saloon_id").getAsInt());
        if (subId > 0 && saloon != null && saloon.get("sub_id").getAsInt() != subId) return false;
        if (chosen.size() == 0) return true;
        for (JsonElement e : chosen)
            if (e.getAsJsonObject().get("table_id").getAsInt() == t.get("id").getAsInt()) return true;
        return false;
    }

    private static double salePrice(JsonObject stock) {
        return stock.getAsJsonArray("prices").get(0).getAsDouble();
    }

    /** The sell buffer of a table's bill; created empty when create is set. */
    private static JsonObject buffer(StubServer s, int tableId, int accountId, boolean create) {
        for (JsonElement e : s.data.getAsJsonArray("sell_buffers")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("table_id").getAsInt() == tableId && b.get("account_id").getAsInt() == accountId) return b;
        }
        if (!create) return null;
        JsonObject b = new JsonObject();
        b.addProperty("table_id", tableId);
        b.addProperty("account_id", accountId);
        b.addProperty("client_id", 0);
        b.addProperty("doc_type", 20);
        b.add("lines", new JsonArray());
        s.data.getAsJsonArray("sell_buffers").add(b);
        return b;
    }

    private static JsonObject line(JsonObject buffer, long id) {
        for (JsonElement e : buffer.getAsJsonArray("lines"))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private static double bufferTotal(JsonObject buffer) {
        double total = 0;
        for (JsonElement e : buffer.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            total += l.get("quantity").getAsDouble() * l.get("price").getAsDouble();
        }
        return total;
    }

    /** The line's price: its stock's price and the price of each addition (comment type 1) it carries. */
    private static void pricing(StubServer s, JsonObject line) {
        double price = line.get("base_price").getAsDouble();
        for (JsonElement e : line.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            price += c.get("quantity").getAsInt() * c.get("price").getAsDouble();
        }
        line.addProperty("price", round(price));
    }

    /** The app's comments of a line ({id, text, quantity, comment_type}) as stored comments; every one keeps its comment_type. */
    private static JsonArray lineComments(StubServer s, JsonArray sent, String textKey) {
        JsonArray list = new JsonArray();
        if (sent == null) return list;
        for (JsonElement e : sent) {
            JsonObject c = e.getAsJsonObject();
            int type = c.get("comment_type").getAsInt();
            JsonObject addition = type == 1 ? stock(s, c.get("id").getAsInt()) : null;
            JsonObject out = new JsonObject();
            out.addProperty("id", c.get("id").getAsLong());
            out.addProperty("name", c.get(textKey).getAsString());
            out.addProperty("comment_type", type);
            out.addProperty("quantity", c.has("quantity") ? c.get("quantity").getAsInt() : 1);
            out.addProperty("price", addition == null ? 0 : salePrice(addition));
            out.addProperty("sellbuy_id", 0);
            list.add(out);
        }
        return list;
    }

    private static JsonObject comment(JsonObject c) {
        JsonObject out = new JsonObject();
        out.addProperty("id", c.get("id").getAsInt());
        out.addProperty("name", c.get("name").getAsString());
        out.addProperty("comment_type", c.has("comment_type") ? c.get("comment_type").getAsInt() : 8);
        out.addProperty("is_personal", c.has("is_personal") ? c.get("is_personal").getAsInt() : 0);
        return out;
    }

    private static boolean containsComment(JsonArray list, JsonObject c) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsInt() == c.get("id").getAsInt()) return true;
        return false;
    }

    private static void freeTableIfEmpty(StubServer s, int tableId) {
        for (JsonElement e : s.data.getAsJsonArray("sell_buffers")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("table_id").getAsInt() == tableId && b.getAsJsonArray("lines").size() > 0) return;
        }
        table(s, tableId).addProperty("owner_id", 0);
    }

    /** A closed document of the table (and bill, unless -1) that asked for a fiscal receipt the print area has not recorded. */
    private static JsonObject pendingFiscalDocument(StubServer s, int tableId, int accountId) {
        for (JsonElement e : s.data.getAsJsonArray("sale_documents")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("table_id").getAsInt() != tableId || !d.get("fiscal").getAsBoolean()) continue;
            if (accountId != -1 && d.get("account_id").getAsInt() != accountId) continue;
            boolean recorded = false;
            for (JsonElement r : s.data.getAsJsonArray("fiscal_receipts")) {
                JsonObject receipt = r.getAsJsonObject();
                recorded |= receipt.get("doc_id").getAsLong() == d.get("id").getAsLong() && receipt.get("status").getAsInt() == 0;
            }
            if (!recorded) return d;
        }
        return null;
    }

    private static JsonObject vivaPayment(StubServer s, String sessionId) {
        for (JsonElement e : s.data.getAsJsonArray("viva_payments"))
            if (e.getAsJsonObject().get("session_id").getAsString().equals(sessionId)) return e.getAsJsonObject();
        return null;
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
