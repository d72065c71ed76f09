/*
 * Parses a table-refresh JSON reply into the total, document type and count, client data, an
 * edit-document list, a pay type and error data, or wraps a bare error text. Both constructors
 * call init first to set defaults. init also serves as the reset when parsing fails.
 */
package com.weltetia.ysandroid.modules.sale.data;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ClientData;
import com.weltetia.ysandroid.application.models.ErrorReturnData;

import org.json.JSONException;
import org.json.JSONObject;

public class TableRefreshData {
    private double total;
    private int docType;
    private int count;

    private ClientData clientData;
    private ErrorReturnData errorData;
    private String doc_for_edit;
    private int order_ex_pay_type;

    /**
     * Defaults are zero totals, document type 20, and no client or error data; doc_for_edit and
     * order_ex_pay_type are not touched here.
     */
    private void init() {
        count = 0;
        total = 0;
        docType = 20;
        clientData = null;
        errorData = null;
    }

    public TableRefreshData(JSONObject json) {
        init();
        
        if (json != null) {
            try {
                // Numbers arrive as strings, which pass through MethodProxy.checkStringGlobal
                // before parsing. A non-numeric value throws NumberFormatException, which the
                // JSONException catch below does not handle.
                total = Double.parseDouble(MethodProxy.checkStringGlobal(json.getString("document_price_wdds")));
                docType = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("document_type")));
                count = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("document_quantity")));

                JSONObject sbInfo = json.getJSONObject("sb_info");
                clientData = new ClientData(sbInfo);

                doc_for_edit = json.getString("editing_doc_list");
                order_ex_pay_type = json.getInt("order_ex_pay_type");

                // An empty error_info string yields an ErrorReturnData built from an empty text;
                // anything else is read again as a nested object.
                if (MethodProxy.checkStringGlobal(json.getString("error_info")).isEmpty()) {
                    errorData = new ErrorReturnData("");
                } else {
                    JSONObject edit = json.getJSONObject("error_info");
                    errorData = new ErrorReturnData(edit);
                }
            } catch (JSONException e) {
                init();
                e.printStackTrace();
            }
        }
    }

    public TableRefreshData(String errorText) {
        init();
        errorData = new ErrorReturnData(errorText);
    }

    public double getTotal() {
        return total;
    }

    public int getDocType() {
        return docType;
    }

    public ClientData getClientData() {
        return clientData;
    }

    public int getCount() {
        return count;
    }

    public String getDoc_for_edit() {
        return doc_for_edit;
    }

    public int getOrder_ex_pay_type() { return order_ex_pay_type; }

    public ErrorReturnData getErrorData() { return errorData; }
}
