/*
 * Holds one sold item of a table's order: its stock id, line id, name, quantity, unit price,
 * modifier comments and send and ready flags. Instances come from server JSON, from explicit
 * values or from a Parcel. Each keeps the Context it was built with, for dialogs, toasts and the
 * ManageBuff task. Changing the quantity takes one of three paths: it notifies a single registered
 * listener, it sends the change through ManageBuff, or, at zero or below, it asks the user and
 * then removes the item from the main or send buffer of SellData's table info.
 */
package com.weltetia.ysandroid.application.models;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.weltetia.ysandroid.IChangeable;
import com.weltetia.ysandroid.IChangeableAdd;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.QuestionDialog;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.ListDialog;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.ManageBuff;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellBuffData implements Serializable, Comparable<SellBuffData>, IChangeableAdd<SellBuffData>, Cloneable, Parcelable {
    private int id;
    private long buff_id;
    private String name;
    private double quantity;
    private double price;
    private ArrayList<CommentsData> comments;
    private boolean added;
    private int billId;
    private int state;
    private double priceTotal;
    private boolean newStock;
    private int kindType;
    private boolean reqModifier;
    private int isStockReadyFromKitchen;


    /**
     * Single listener told by setQuantity(double); addListener replaces any earlier one rather
     * than adding to a list.
     */
    private IChangeable<SellBuffData> changeable = null;
    /**
     * Set only by the private constructor, so an instance rebuilt from a Parcel has none.
     */
    private Context context = null;

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<SellBuffData> CREATOR = new Creator<SellBuffData>() {
        @Override
        public SellBuffData createFromParcel(Parcel in) {
            return new SellBuffData(in);
        }

        @Override
        public SellBuffData[] newArray(int size) {
            return new SellBuffData[size];
        }
    };

    /**
     * Common defaults shared by the public constructors; every instance built this way starts out
     * bound to the bill id held by SellData's table info at that moment.
     */
    private SellBuffData(Context ctx) {
        context = ctx;
        id = 0;
        buff_id = 0;
        name = "";
        quantity = 0;
        price = 0;
        comments = new ArrayList<CommentsData>();
        added = false;
        billId = SellData.getTableInfo().getBillId();
        state = 0;
        isStockReadyFromKitchen = 0;
        priceTotal = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change together
     * or values shift into the wrong fields. Comments, priceTotal, the context and the listener
     * are not carried across.
     */
    protected SellBuffData(Parcel in) {
        id = in.readInt();
        buff_id = in.readLong();
        name = in.readString();
        quantity = in.readDouble();
        price = in.readDouble();
        newStock = in.readByte() != 0;
        kindType = in.readInt();
        reqModifier = in.readByte() != 0;
        added = in.readByte() !=0;
        billId = in.readInt();
        state = in.readInt();
        isStockReadyFromKitchen = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(buff_id);
        dest.writeString(name);
        dest.writeDouble(quantity);
        dest.writeDouble(price);
        dest.writeByte((byte) (newStock ? 1 : 0));
        dest.writeInt(kindType);
        dest.writeByte((byte) (reqModifier ? 1 : 0));
        dest.writeByte((byte) (added ? 1 : 0));
        dest.writeInt(billId);
        dest.writeInt(state);
        dest.writeInt(isStockReadyFromKitchen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Object.clone makes a shallow copy, so a clone shares its comments list, context and listener
     * with the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public SellBuffData cloneMe() throws CloneNotSupportedException {
        return (SellBuffData) clone();
    }

    /**
     * Fills every field from the arguments except billId, which comes from the table info through
     * the private constructor, and priceTotal, which stays 0 here.
     */
    public SellBuffData(Context context, int id, long buff_id, String name, double quantity, double price, boolean newStock, int kindType, boolean reqModifier, ArrayList<CommentsData> comments, int isStockReadyFromKitchen) {
        this(context);
        this.id = id;
        this.buff_id = buff_id;
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.newStock = newStock;
        this.kindType = kindType;
        this.reqModifier = reqModifier;
        this.state = 0;
        this.comments = comments;
        this.isStockReadyFromKitchen = isStockReadyFromKitchen;


    }

    /**
     * Parses one item from the server's JSON; a null object leaves the defaults set by the private
     * constructor.
     */
    public SellBuffData(Context context, JSONObject json) {
        this(context);

        if (json == null) return;

        try {

            this.id = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("Stk_Id")));
            this.buff_id = Long.parseLong(MethodProxy.checkStringGlobal(json.getString("Id")));
            this.name = MethodProxy.checkStringGlobal(json.getString("Name"));
            this.quantity = Double.parseDouble(MethodProxy.checkStringGlobal(json.getString("Quantity")));
            this.price = Double.parseDouble(MethodProxy.checkStringGlobal(json.getString("Price")));
            // Line total; for example, price 2.5 and quantity 3 give 7.5.
            this.priceTotal = this.price * this.quantity;
            // An item not yet sent (HasBeenSend false) counts as new stock, which is what allows
            // manageBuff to act on it.
            this.newStock = !Boolean.parseBoolean(MethodProxy.checkStringGlobal(json.getString("HasBeenSend")));
            this.billId = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("BillId")));
            this.state = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("izdadeno")));
            this.isStockReadyFromKitchen = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("IsStockReadyFromKitchen")));

            JSONArray commentsArray = new JSONArray(MethodProxy.checkStringGlobal(json.getString("Comments")));
            for (int i = 0; i < commentsArray.length(); i++) {
                JSONObject obj = (JSONObject) commentsArray.get(i);
                CommentsData aCom = new CommentsData(obj);

                this.comments.add(aCom);
            }

        } catch (JSONException e) {
            // On a missing key, the fields parsed before it are kept and the rest keep their
            // defaults. A NumberFormatException from the parse calls is not caught here and
            // reaches the caller.
            e.printStackTrace();
        }


    }

    public int getId() {
        return id;
    }

    public long getBuff_id() {
        return buff_id;
    }

    public void setBuff_id(long buff_id) {
        this.buff_id = buff_id;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Only the JSON constructor sets this; the quantity setters do not update it.
     */
    public double getpriceTotal(){
        return priceTotal;
    }

    public boolean isNewStock() {
        return newStock;
    }

    public void setIsNewStock(Boolean isNewStock) {
        newStock = isNewStock;
    }

    public int getState() {
        return state;
    }

    public int getIsStockReadyFromKitchen() {
        return isStockReadyFromKitchen;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Changes the quantity and sends it through manageBuff with addProduct true, without telling
     * the listener; manageBuff's result is dropped.
     */
    private void setQuantity(double qua, IManagePosAction actions) throws ExecutionException, InterruptedException {
        this.quantity = qua;
        manageBuff(true, actions);
    }

    /**
     * Local change only: updates the quantity and notifies the registered listener, if any,
     * without contacting ManageBuff.
     */
    public void setQuantity(double qua) {
        this.quantity = qua;
        if (changeable != null) changeable.objectChanged(this);
    }

    /**
     * A positive quantity is applied and sent at once. Zero or below never changes the quantity;
     * instead it asks the user to confirm removal, and isMainBuffer picks which of the table's
     * buffers loses the item.
     */
    public void setQuantity(final double qua, final Context ctx, final IManagePosAction actions, final boolean isMainBuffer) throws ExecutionException, InterruptedException {
        if (qua > 0) {
            setQuantity(qua, actions);
            return;
        }

        // Without a context no dialog can be shown, so the request is ignored.
        if (ctx == null) return;

        final SellBuffData currentItem = this;

        QuestionDialog questionaire = new QuestionDialog(ctx);
        questionaire.show(ctx.getString(R.string.txt_dialog_remove_stock), ctx.getString(R.string.question_delete_stock), new QuestionDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick() {
                // Removal happens only on confirmation; the negative button leaves the item as it
                // was.
                if (isMainBuffer) SellData.getTableInfo().removeStockFromMainBuff(currentItem);
                else SellData.getTableInfo().removeStockFromSendBuff(currentItem);
            }

            @Override
            public void onDialogNegativeClick() {

            }
        });
    }

    public ArrayList<CommentsData> getComments() {
        return comments;
    }


    public void setComments(ArrayList<CommentsData> comments) {
        this.comments = comments;
    }


    /**
     * Shows the item's comments in a list dialog, or nothing when there are none. Comments of type
     * 8 are listed as plain notes. Every other comment is priced, and its cost is taken off the
     * item's price shown in the header.
     */
    public void showComments() {
        ArrayList<CommentsData> coms = getComments();

        if (coms.size() == 0) return;

        ArrayList<String> workCom = new ArrayList<String>();
        ArrayList<String> sellCom = new ArrayList<String>();
        Double nameSum = getPrice();

        DecimalFormat df = new DecimalFormat("0.00");
        for (CommentsData com : coms) {
            if (com.getCommentType() == 8) {
                workCom.add(" * " + com.getComment());
            } else {
                Double comSum = com.getQuantity() * com.getPrice();
                sellCom.add(" + " + com.getQuantity() + " бр. - " + com.getComment() + " - " + df.format(comSum) + GlobalSettings.ysApp.getValutaInfo().Sign);
                // Example: an item price of 10.00 with a comment of quantity 2 at 1.50 lists 3.00
                // and leaves 7.00 in the header.
                nameSum -= comSum;
            }
        }

        // Notes come first, priced comments after them.
        workCom.addAll(sellCom);

        String headSign = getName() + " - " + df.format(nameSum) + GlobalSettings.ysApp.getValutaInfo().Sign;
        int signPos = headSign.length();

        Spannable headStr = new SpannableString(String.format(context.getString(R.string.msg_stock_comments), headSign));
        int listLineBreak = headStr.toString().indexOf('\n');
        // Colours the header blue from two characters after the first line break of the formatted
        // message, for headSign's length; this relies on msg_stock_comments placing its
        // placeholder there.
        headStr.setSpan(new ForegroundColorSpan(Color.BLUE), listLineBreak + 2, listLineBreak + 2 + signPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ListDialog sDialog = new ListDialog(context);
        sDialog.show(headStr, workCom, context.getString(R.string.cap_button_close));

    }

    /**
     * True when both lists have the same size and each comment id here appears in the other. Only
     * this list is checked against the other, so with repeated ids, [1, 1] and [1, 2] still count
     * as the same.
     */
    private boolean hasSameComment(ArrayList<CommentsData> coms) {
        if (this.comments.size() != coms.size()) return false;

        for (CommentsData comData : comments) {
            boolean hasComData = false;
            for (CommentsData item : coms) {
                if (comData.getId() == item.getId()) hasComData = true;
            }
            if (hasComData == false) return false;
        }

        return true;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public int getBillId() {
        return billId;
    }

    public IChangeable<SellBuffData> getChangable() {
        return changeable;
    }

    @Override
    public int compareTo(SellBuffData o) {
        // Returns 0 for the same stock id, unit price and comment ids, and -1 otherwise in either
        // direction, so it works as a match test rather than a sort order.
        return (this.id == o.getId() && this.price == o.price && hasSameComment(o.comments)) ? 0 : -1;
    }

    /**
     * Sends this one item through a ManageBuff task, passing addProduct to it, and forwards the
     * task's callbacks to actions when one is given.
     */
    public Boolean manageBuff(final boolean addProduct, final IManagePosAction actions) {
        // Items already sent to the server are not managed here and report false.
        if (!isNewStock()) return false;

        try {

            ManageBuff sMgr = new ManageBuff(context, addProduct, new IManagePosAction() {
                @Override
                public void OnSuccess() {
                    if (actions != null) actions.OnSuccess();
                }

                @Override
                public void OnError(String msg) {
                    if (actions != null) actions.OnError(msg);
                }
            });

            YsList<SellBuffData> dataToSend = new YsList<SellBuffData>();
            dataToSend.add(this);
            // Waits on get() for the task's result string, so the calling thread is held until it
            // finishes.
            String result = sMgr.execute(dataToSend).get();

            // An empty result string means success.
            return result.length() == 0;

        } catch (Exception e) {
            // Any failure, including an interrupted wait, is shown as a short toast and reported
            // as false.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void addListener(IChangeable<SellBuffData> objToChange) {
        this.changeable = objToChange;
    }

    public int getKindType() {

        return this.kindType;
    }

    public boolean getReqModifier() {

        return this.reqModifier;
    }
}
