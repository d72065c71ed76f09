/*
 * Holds the state of one table's bill: identity, owner, totals, client, document, lock flags, and
 * two item lists. bufferMain holds items already on the table, and bufferSend holds items added in
 * this session, which are also handed to a BuffSender. SeparateBuffData rebuilds both lists from
 * loaded data by each item's isNewStock flag. AddStockToBuff builds a new item, registers it with
 * the sender and then appends it to bufferSend. An ITableInfo listener hears bill changes, and an
 * IListNotifier can watch both lists. Several queries read the bill id or sum from
 * SellData.getTableInfo() rather than from this instance.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.models.ClientData;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.id_name_pair;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

/**
 * <p>
 * Клас за данни за бележка
 */
public class TableData {

    private final Context context;

    private final String tableName;
    private final int tableId;

    private ClientData clientInfo = null;
    private id_name_pair documentInfo = null;

    private double table_sum;
    private long doc_id;

    /**
     * Starts at 1, so items are counted against bill 1 until setBillId is called.
     */
    private int billId = 1;
    /**
     * When true, editStockInBuff and AddStockToBuff throw instead of changing the buffers.
     */
    private boolean locked = false;

    private ITableInfo tableInfo = null;

    private int ownedByUserID = 0;
    private boolean lockedNow = false;

    private final YsList<SellBuffData> bufferMain;
    private final YsList<SellBuffData> bufferSend;

    /**
     * Receives every item added through addToBuff; isEverythingSent reports its state.
     */
    private BuffSender buffSender = null;


    private  String doc_edit_list;
    /**
     * The shorter constructor sets these to 0 and "".
     */
    private int order_ex_pay_type;

    private int itemCount;

    /**
     * Both constructors create their own BuffSender and empty buffers, so every instance starts
     * with no items whatever table_sum says.
     */
    public TableData(Context context, int tableId, String tableName, int ownedByUserID, double table_sum, int order_ex_pay_type,String doc_edit_list) {
        this.context = context;

        this.tableId = tableId;
        this.tableName = tableName;
        this.ownedByUserID = ownedByUserID;
        this.table_sum = table_sum;
        this.order_ex_pay_type = order_ex_pay_type;
        this.doc_edit_list = doc_edit_list;

        buffSender = new BuffSender(context);

        bufferMain = new YsList<>();
        bufferSend = new YsList<>();
    }

    public TableData(Context context, int tableId, String tableName, int ownedByUserID, double table_sum) {
        this.context = context;

        this.tableId = tableId;
        this.tableName = tableName;
        this.ownedByUserID = ownedByUserID;
        this.table_sum = table_sum;
        this.order_ex_pay_type=0;
        this.doc_edit_list="";
        buffSender = new BuffSender(context);

        bufferMain = new YsList<>();
        bufferSend = new YsList<>();
    }


    public String getDoc_edit_list() {
        return doc_edit_list;
    }

    public void setDoc_edit_list(String doc_edit_list) {
        this.doc_edit_list = doc_edit_list;
    }

    public int getOrder_ex_pay_type() {
        return order_ex_pay_type;
    }

    public void setOrder_ex_pay_type(int order_ex_pay_type) {
        this.order_ex_pay_type = order_ex_pay_type;
    }

    public void subscribeForTableInformation(ITableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public void unSubscribeForTableInformation() {
        this.tableInfo = null;
    }

    /**
     * Always two decimals, e.g. 12.5 becomes "12.50", using the default locale's decimal
     * separator.
     */
    public String getStringFormatedTableSum() {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(table_sum);
    }

    public double getTableSum() {
        return table_sum;
    }

    public void setTableSum(double table_sum) {
        this.table_sum = table_sum;
    }

    public void setClientInfo(ClientData clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setDoc_id(long doc_id) {
        this.doc_id = doc_id;
    }

    public long getDoc_id() {
        return doc_id;
    }

    public void setDocumentInfo(id_name_pair documentInfo) {
        this.documentInfo = documentInfo;
    }

    public int getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public ClientData getClientInfo() {
        return clientInfo;
    }

    public id_name_pair getDocumentInfo() {
        return documentInfo;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void removeStockFromSendBuff(SellBuffData data) {
        if (bufferSend != null) bufferSend.remove(data);
    }

    public void removeStockFromMainBuff(SellBuffData data) {
        if (bufferMain != null) bufferMain.remove(data);
    }

    public int getBillId() {
        return billId;
    }

    public void setBillId(int billId) {
        // The listener is called before the new id is stored, so a listener that reads getBillId
        // still sees the old value.
        if (tableInfo != null) tableInfo.billChanged();
        this.billId = billId;
    }

    public ArrayList<SellBuffData> getBufferMain() {
        return bufferMain.getData();
    }

    public ArrayList<SellBuffData> getBufferSend() {
        return bufferSend.getData();
    }

    /* START: Buffer management. */
    public ArrayList<SellBuffData> getBuffer() {
        ArrayList<SellBuffData> list = new ArrayList<>();
        list.addAll(bufferSend.getData());
        list.addAll(bufferMain.getData());
        return list;
    }

    /**
     * Sums quantity × price over both buffers and rounds to 2 decimals; for example, 2 × 1.25 plus
     * 1 × 0.50 gives 3.00.
     */
    public double GetTotalSum() {
        double totalPrice = 0;
        for (SellBuffData sbd : bufferMain.getData())
            totalPrice += (sbd.getQuantity() * sbd.getPrice());
        for (SellBuffData sbd : bufferSend.getData())
            totalPrice += (sbd.getQuantity() * sbd.getPrice());

        return GlobalFuncs.round(totalPrice, 2);
    }

    /**
     * Either flag reads the sum of the table from SellData.getTableInfo(), not this instance's
     * table_sum; with both flags false the result is 0.
     */
    public double GetTotal(boolean fromBuff, boolean fromTable) {
        double price = 0.00;
        if (fromBuff) price = SellData.getTableInfo().getTableSum();
        if (fromTable) price = SellData.getTableInfo().getTableSum();
        return GlobalFuncs.round(price, 2);
    }

    /**
     * Any exception while reading the shared table info gives the formatted 0.0 instead.
     */
    public String GetTotal() {
        try {
            return GlobalFuncs.getSumBasicFormat(GetTotal(true, true));
        } catch (Exception ignored) {
        }
        return GlobalFuncs.getSumBasicFormat(0.0);
    }

    /**
     * True once either buffer holds an item whose bill id matches the bill currently selected in
     * SellData.getTableInfo(), checking bufferSend first.
     */
    public boolean hasItems() {
        for (SellBuffData sbd : bufferSend.getData()) {
            if (sbd.getBillId() == SellData.getTableInfo().getBillId())
                return true;
        }

        for (SellBuffData sbd : bufferMain.getData()) {
            if (sbd.getBillId() == SellData.getTableInfo().getBillId())
                return true;
        }

        return false;
    }

    public void setTableItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Each += narrows the double quantity back to int, so a quantity of 1.5 adds 1 to a count
     * starting at 0.
     */
    public int getItemsCount() {
        int itemCount = 0;
        for (SellBuffData sbd : bufferMain.getData())
            itemCount += sbd.getQuantity();
        for (SellBuffData sbd : bufferSend.getData())
            itemCount += sbd.getQuantity();

        return itemCount;
    }

    /**
     * Returns the value stored by setTableItemCount, not a count taken from the buffers.
     */
    public int getItemsCount_fromTableInfo() {
        return itemCount;
    }


    public boolean isClientActive() {
        // A client counts as active only when one is set and its id is positive.
        return clientInfo != null && clientInfo.getId() > 0;
    }

    /**
     * Returns the distinct bill ids, in first-seen order, that a print should cover. For
     * "MEDIAL_PRINT", bufferSend is used when isStockQueue is false and bufferMain when it is
     * true; an empty chosen buffer gives an empty list. "MEDIAL_PRINT_AND_PRE_PAY_RECEIPT" scans
     * both buffers, sending items first; for example, bill ids 1, 2, 1, 3 give [1, 2, 3]. Any
     * other print type gives an empty list.
     */
    public ArrayList<Integer> getActiveAccounts(boolean isStockQueue, String printType) {
        ArrayList<Integer> activeAccounts = new ArrayList<>();

        if (printType.equals("MEDIAL_PRINT")) {
            if (!bufferSend.getData().isEmpty()&&!isStockQueue) {
                for (SellBuffData sbd : bufferSend.getData()) {
                    if (!activeAccounts.contains(sbd.getBillId()))
                        activeAccounts.add(sbd.getBillId());
                }
            } else if (!bufferMain.getData().isEmpty()&&isStockQueue) {
                for (SellBuffData sbd : bufferMain.getData()) {
                    if (!activeAccounts.contains(sbd.getBillId()))
                        activeAccounts.add(sbd.getBillId());
                }
            }
        } else if (printType.equals("MEDIAL_PRINT_AND_PRE_PAY_RECEIPT")) {
            for (SellBuffData sbd : getBuffer()) {
                if (!activeAccounts.contains(sbd.getBillId()))
                    activeAccounts.add(sbd.getBillId());
            }
        }


        return activeAccounts;
    }

    /**
     * Both buffers are cleared first, so the passed list fully replaces the current contents.
     * Every item is marked as added, and new stocks go to bufferSend while the rest go to
     * bufferMain.
     */
    public void SeparateBuffData(ArrayList<SellBuffData> bufferData) throws ExecutionException, InterruptedException {
        bufferMain.clear();
        bufferSend.clear();

        for (SellBuffData sbd : bufferData) {
            sbd.setAdded(true);
            if (sbd.isNewStock()) {
                bufferSend.add(sbd);
            } else {
                bufferMain.add(sbd);
            }
        }
    }

    public void AddComments(int id, ArrayList<CommentsData> selectedComments, boolean fromBase) {
        for (SellBuffData sd : bufferSend.getData()) {
            if (sd.getId() == id)
                sd.setComments(selectedComments);
        }
    }

    /**
     * Updates every new-stock item in bufferSend whose id matches and whose price equals the given
     * price exactly, setting its comments and quantity and calling manageBuff. The result is the
     * last matching manageBuff result, or true when nothing matched. Throws the localized "bill
     * locked" message when locked is set.
     */
    public Boolean editStockInBuff(GroupsDataServerB data, double quantity, ArrayList<CommentsData> selectedComments) throws Exception {
        Boolean returnType = true;
        if (locked)
            throw new Exception(context.getString(R.string.txt_restaurant_bill_locked));

        for (int i = 0; i < bufferSend.size(); i++) {
            SellBuffData sellBuffData = bufferSend.get(i);
            if (sellBuffData.isNewStock() && sellBuffData.getId() == data.getId() && sellBuffData.getPrice() == data.getPrice()) {
                sellBuffData.setComments(selectedComments);
                sellBuffData.setQuantity(quantity);
                returnType = sellBuffData.manageBuff(true, null);
            }
        }

        return returnType;
    }

    public void AddStockBuff(SellBuffData stockBuffData) throws ExecutionException, InterruptedException {
        bufferSend.add(stockBuffData);
    }

    /**
     * Throws when the bill is locked; otherwise wraps the stock in a new SellBuffData with table
     * id 0 and the new-stock flag set, then passes it to addToBuff, whose result is returned.
     */
    public boolean AddStockToBuff(GroupsDataServerB data, double quantity, ArrayList<CommentsData> selectedComments) throws Exception {
        Boolean returnType = false;
        if (locked)
            throw new Exception(context.getString(R.string.txt_restaurant_bill_locked));

        for (int i = 0; i < bufferSend.size(); i++) {
            SellBuffData sellBuffData = bufferSend.get(i);
        }

        SellBuffData sellBuffData = new SellBuffData(context, data.getId(), 0, data.getName(), quantity, data.getPrice(), true, data.getKindType(), data.getReqModifier(), selectedComments, data.getIsReadyFromKitech());

        return addToBuff(sellBuffData);
    }

    /**
     * Returns the first item with the given id, or null. fromBase true searches bufferSend and
     * false searches bufferMain, and a negative id returns null at once.
     */
    public SellBuffData getBuffItem(int idStockInTable, boolean fromBase) {
        if (idStockInTable < 0)
            return null;
        if (fromBase) {
            for (SellBuffData buffData : getBufferSend()) {
                if (buffData.getId() == idStockInTable)
                    return buffData;
            }

        } else {
            for (SellBuffData buffData : getBufferMain()) {
                if (buffData.getId() == idStockInTable)
                    return buffData;
            }
        }
        return null;
    }

    /**
     * Collects every item with the given id, sending items before main ones; a negative id gives
     * an empty list.
     */
    public ArrayList<SellBuffData> getBuffItem(int idStockInTable) {
        ArrayList<SellBuffData> sellBuffDataList = new ArrayList<>();
        if (idStockInTable < 0)
            return sellBuffDataList;

        // Обикалям целия бъфер на масата.
        for (SellBuffData buffData : getBuffer()) {
            if (buffData.getId() == idStockInTable)
                sellBuffDataList.add(buffData);
        }
        return sellBuffDataList;
    }

    /**
     * The item is handed to the BuffSender before it joins bufferSend, and the sender's answer
     * becomes the return value; null adds nothing and returns false.
     */
    private boolean addToBuff(SellBuffData data) throws ExecutionException, InterruptedException {
        boolean do_print = false;
        if (data != null) {
            do_print = addToSenderBuff(data);
            bufferSend.add(data);
        }

        return do_print;
    }

    private boolean addToSenderBuff(SellBuffData data) {
        if (data == null) return false;
        return buffSender.addItem(data);
    }

    public boolean isEverythingSent() {
        return buffSender.isEverytingSent();
    }

    /**
     * The same notifier is registered on both buffers, so it hears changes to either one.
     */
    public void subscribeForBufferInformation(YsList.IListNotifier<SellBuffData> notifier) {
        bufferSend.subscribe(notifier);
        bufferMain.subscribe(notifier);
    }

    /**
     * Both buffers drop their notifier.
     */
    public void unSubscribeForBufferInformation() {
        bufferSend.subscribe(null);
        bufferMain.subscribe(null);
    }


    public int getOwnedByUserID() {
        return ownedByUserID;
    }

    public boolean isLockedNow() {
        return lockedNow;
    }

    public void setLockedNow(boolean lockedNow) {
        this.lockedNow = lockedNow;
    }

    /**
     * Latest item appended to bufferSend, or null when it is empty.
     */
    public SellBuffData getLastInsertedStock() {
        if (bufferSend.size() > 0) {
            return bufferSend.get(bufferSend.size() - 1);
        }
        return null;
    }

}//END of class
