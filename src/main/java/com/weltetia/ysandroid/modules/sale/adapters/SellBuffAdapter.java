/*
 * Draws each line of the sale buffer as a ListView row and wires the row's buttons. Plus, minus
 * and delete go through SellBuffData.setQuantity, and the IManagePosAction callback refreshes the
 * list only on success. The state icon cycles the kitchen state through a SetSellBuffItemStatus
 * task on the thread pool. An in-progress flag guards that task, and a confirmed change updates
 * the item, its icon and salesNotificationsChangeObservable. New items show edit, plus and minus
 * controls on a normal background, while saved items show the state icon on a gray one.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.PopupStockInBuff;
import com.weltetia.ysandroid.modules.sale.SellInsertStockInBufferWithTabs;
import com.weltetia.ysandroid.modules.sale.removeOrderItems;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.SetSellBuffItemStatus;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class SellBuffAdapter extends ArrayAdapter<SellBuffData>
{

    /**
     * Static, so one delete in any instance marks stock changed for all of them; only
     * setStockChanged resets it.
     */
    public static boolean isStockChanged = false;
    /**
     * Set in PreAction and cleared in both PostAction and ErrorAction, so only one state change
     * per adapter is in flight at a time.
     */
    private boolean isUpdateingStockStatus = false;
    private Context mContext = null;
    /**
     * A single popup helper shared by every instance.
     */
    private static final PopupStockInBuff popupUtils = new PopupStockInBuff();

    public SellBuffAdapter(Context mContext, ArrayList<SellBuffData> list) {
        super(mContext, 0, list);
        this.mContext = mContext;
    }

    /**
     * Packs the row into a GroupsDataServerB, passing the kind type twice and the modifier flag as
     * 1 or 0. It also adds the comments and the EditMode, BuffId and Quantity extras. Both the
     * edit button, with request code 123, and a tap on a new item's row use this intent.
     */
    private Intent fillItemDataForEdit(SellBuffData item)
    {
        GroupsDataServerB bg = new GroupsDataServerB(
                item.getId(),
                item.getName(),
                item.getKindType(),
                item.getPrice(),
                -1,
                item.getKindType(),
                (item.getReqModifier() ? 1 : 0),
                -1,
                item.getQuantity(),
                null,
                null,
                item.getComments());

        Bundle bn = new Bundle();
        bn.putSerializable("Stock", bg);
        bn.putSerializable("InBuffComments", item.getComments());

        Intent intent = new Intent(mContext, SellInsertStockInBufferWithTabs.class);
        intent.putExtra("EditMode", true);
        intent.putExtra("BuffId", item.getBuff_id());
        intent.putExtra("Quantity", item.getQuantity());
        intent.putExtras(bn);

        return intent;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // All listeners are set again on every call, replacing those left on a recycled
        // convertView, so each button acts on the item now shown.
        SellBuffData item = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sell_stocks_activity_view, parent, false);

        // Lowers the quantity by one; the list is redrawn only when the action reports success,
        // and the checked exceptions are only printed.
        convertView.findViewById(R.id.sell_buff_minus).setOnClickListener(v -> {
            try
            {
                item.setQuantity(item.getQuantity() - 1, getContext(), new IManagePosAction()
                {
                    @Override
                    public void OnSuccess()
                    {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void OnError(String msg) { }

                }, false);
            }
            catch (ExecutionException e) { e.printStackTrace(); }
            catch (InterruptedException e) { e.printStackTrace(); }
        });

        // Raises the quantity by one, with the same success-only redraw as the minus button.
        convertView.findViewById(R.id.sell_buff_plus).setOnClickListener(v -> {
            try
            {
                item.setQuantity(item.getQuantity() + 1, getContext(), new IManagePosAction()
                {
                    @Override
                    public void OnSuccess()
                    {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void OnError(String msg) { }

                }, false);
            }
            catch (ExecutionException e) { e.printStackTrace(); }
            catch (InterruptedException e) { e.printStackTrace(); }
        });

        GridLayout item_layout = convertView.findViewById(R.id.sale_buffer_item);
        // The card is the grid's parent; elevation and background below are applied to it.
        View item_card = (View)item_layout.getParent();

        TextView stkName = convertView.findViewById(R.id.sell_buff_stkName);
        ImageView btnCommentStock = convertView.findViewById(R.id.sell_buff_comment_icon);
        ImageView btnCheckStock = convertView.findViewById(R.id.sell_buff_state_icon);
        ImageView btnStockReady = convertView.findViewById(R.id.isStockReady);
        ImageView btnStockFromEmenu = convertView.findViewById(R.id.isFromEmenu);
        ListView lv_comments = convertView.findViewById(R.id.commentsList);

        // Sets the icon before the listener so a recycled row does not keep the previous item's
        // icon.
        updateItemCheckedStateLocally(item_card, btnCheckStock, item);
        // Only the 0-to-1 move passes the ready indicator, so it is hidden on success; the icon
        // itself changes only after the server confirms.
        btnCheckStock.setOnClickListener(v -> {
            if(item.getState() == 0) // If the status is NORMAL -> move it to 1 (PROCESSING)
                updateItemCheckedStateOnServer(item_card, btnCheckStock, item, 1, btnStockReady);
            else if(item.getState() == 1) { // If the status is PROCESSING -> move it to 0 (NORMAL)
                // The order monitor warning below is shown at once, without waiting for the
                // server's answer.
                updateItemCheckedStateOnServer(item_card, btnCheckStock, item, 0, null);

                // Информираме потребителя, че това действие не се отразява в "Монитор за поръчки"
                if(GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor())
                    showMessage("Внимание", "Това действие няма да се отрази в 'Монитор за поръчки'");
            }
            else if(item.getState() == 2) // If the status is READY -> move it to 1 (PROCESSING)
                updateItemCheckedStateOnServer(item_card, btnCheckStock, item, 1, null);
        });

        // The cast needs mContext to be an Activity, or the click throws ClassCastException.
        convertView.findViewById(R.id.sell_buff_edit).setOnClickListener(v -> {
            ((Activity)this.mContext).startActivityForResult(fillItemDataForEdit(item), 123);
        });

        // Marks stock as changed before the server answers. It sets quantity 0 and passes true as
        // the last flag only for saved items. On success the item is removed from the adapter.
        convertView.findViewById(R.id.sell_buff_delete).setOnClickListener(v -> {
            setStockChanged(true);

            try
            {
                item.setQuantity(0, getContext(), new IManagePosAction()
                {
                    @Override
                    public void OnSuccess()
                    {
                        remove(item);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void OnError(String msg) { }
                }, !item.isNewStock());
            }
            catch (ExecutionException e) { e.printStackTrace(); }
            catch (InterruptedException e) { e.printStackTrace(); }
        });

        // df always shows two decimals (3.5 becomes "3.50"); qt shows up to three and drops
        // trailing zeros (2.0 becomes "2", 0.25 stays "0.25").
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormat qt = new DecimalFormat("#.###");

        // The click listener stays attached but cannot fire while the icon is gone.
        btnCommentStock.setVisibility(View.GONE); // all comments on one ListView
        btnCommentStock.setOnClickListener(v -> showComments(item, parent));
        // Only new items open the editor from a row tap, and this start does not ask for a result.
        item_layout.setOnClickListener(v -> {
            if(item.isNewStock()) {
                Intent intent = fillItemDataForEdit(item);
                this.mContext.startActivity(intent);
            }
        });

        stkName.setText(item.getName());
        stkName.setTag(position);

        // Rounded to two places before formatting, then the currency sign is appended.
        double total = GlobalFuncs.round(item.getpriceTotal(), 2);
        TextView item_total = convertView.findViewById(R.id.sell_buff_total_price);
        item_total.setText(df.format(total) + " " + GlobalSettings.ysApp.getValutaInfo().Sign);

        TextView item_priceQuant = convertView.findViewById(R.id.sell_buff_price);
        // E.g. quantity 1.5 at price 4 shows "1.5 x 4.00" followed by the currency sign.
        item_priceQuant.setText(qt.format(item.getQuantity()).trim() + " x " + df.format(item.getPrice()).trim() + " " + GlobalSettings.ysApp.getValutaInfo().Sign);

        // If this is already saved item then apply the gray background and low elevation if not new apply the normal background and elevation
        item_card.setElevation(item.isNewStock() ? 10 : -1);
        // Quantity buttons appear only for new items, matching the edit-only look of unsaved
        // lines.
        convertView.findViewById(R.id.sell_buff_plus).setVisibility(item.isNewStock() ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.sell_buff_minus).setVisibility(item.isNewStock() ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.sell_buff_edit).setVisibility(item.isNewStock() ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.sell_buff_edit).setVisibility(item.isNewStock() ? View.VISIBLE : View.GONE);

        // Shown only when the kitchen flag is 1 and the order monitor is active.
        convertView.findViewById(R.id.isStockReady).setVisibility((item.getIsStockReadyFromKitchen() == 1 && GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor()) ? View.VISIBLE : View.GONE);

        if(convertView.findViewById(R.id.isStockReady).getVisibility() == View.VISIBLE)
        {
            // Fades between full and 0.2 alpha every 350 ms and reverses forever, until
            // updateItemCheckedStateOnServer clears it.
            Animation anim1 = new AlphaAnimation(1.0f, 0.2f);
            anim1.setDuration(350); //You can manage the blinking time with this parameter
            anim1.setStartOffset(0);
            anim1.setRepeatMode(Animation.REVERSE);
            anim1.setRepeatCount(Animation.INFINITE);
            convertView.findViewById(R.id.isStockReady).startAnimation(anim1);
        }

        // The reverse of the edit controls: the state icon appears only for saved items.
        convertView.findViewById(R.id.sell_buff_state_icon).setVisibility(item.isNewStock() ? View.GONE : View.VISIBLE);

        // Builds a new comments adapter per bind and fixes the embedded list's height from its
        // total height instead of letting the layout measure it.
        CommentsInBuffAdapter cba = new CommentsInBuffAdapter(mContext, item.getComments());
        lv_comments.setAdapter(cba);
        int height = cba.getTotalHeight();
        lv_comments.getLayoutParams().height = height;

        // The list, the row and the card all take the same background, chosen by whether the item
        // is new.
        lv_comments.setBackgroundResource(item.isNewStock() ? R.drawable.tables_shape : R.drawable.tables_shape_gray);
        convertView.setBackgroundResource(item.isNewStock() ? R.drawable.tables_shape : R.drawable.tables_shape_gray);
        item_card.setBackgroundResource(item.isNewStock() ? R.drawable.tables_shape : R.drawable.tables_shape_gray);

        // Auto-sizes the name between the configured minimum and maximum sp sizes in steps of 1.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                stkName,
                GlobalSettings.RestaurantGeneralSettings.getGoodsMinFontSize(),
                GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize(),
                1, TypedValue.COMPLEX_UNIT_SP);

        return convertView;
    }

    /**
     * Reads the static field, so the result is the same for every instance.
     */
    public boolean isStockChanged() {
        return this.isStockChanged;
    }

    public void setStockChanged(boolean stockChanged) {
        isStockChanged = stockChanged;
    }

    /**
     * Anchors the popup to the view passed in; getView passes the parent list.
     */
    public void showComments(SellBuffData item, View anchorView) {
        popupUtils.showPopup(mContext, anchorView, item, item.getComments());
    }

    /**
     * Sends newState to the server and updates the row only if PostAction receives true. On false
     * or ErrorAction it shows a retry message and leaves the state as it was. If the order monitor
     * is active and the new state is 1, a removeOrderItems task is also started.
     */
    private void updateItemCheckedStateOnServer(final View saleBufferItemRow, final ImageView btnCheckStock, final SellBuffData item, final int newState, final ImageView btnStockReady)
    {
        // Clicks while another update runs are dropped, not queued.
        if(!isUpdateingStockStatus)
        {
            new SetSellBuffItemStatus(mContext, item.getBuff_id(), newState, new IPrePosActions<Boolean>() {
                @Override
                public void PreAction() {
                    isUpdateingStockStatus = true;
                }

                @Override
                public void PostAction(Boolean param) {
                    isUpdateingStockStatus = false;

                    if(!param)
                        showMessage("", mContext.getString(R.string.err_try_again));
                    else {
                        // Махаме артикула от "Монитор за поръчки"
                        if(GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor() && newState == 1)
                        {
                            try {
                                // 1 if the item has any comments, otherwise 0, passed as the third
                                // task argument.
                                long isGoodsHaveComment = item.getComments().size() > 0 ? 1 : 0;
                                // Its callbacks are empty and its exceptions are ignored, so its
                                // outcome does not affect the local update below.
                                new removeOrderItems(new IPrePosActions<String>() {
                                    @Override
                                    public void PreAction() { }

                                    @Override
                                    public void PostAction(String param) { }

                                    @Override
                                    public void ErrorAction(String ErrMsg){ }

                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0L, 0L, isGoodsHaveComment, item.getBuff_id(), 99L, 99L, 99L, 1L, 0L);
                            } catch (Exception ignored) { }
                        }

                        // Non-null only for the 0-to-1 move, which stops the blinking and hides
                        // the indicator.
                        if(btnStockReady != null)
                        {
                            if(btnStockReady.getAnimation() != null)
                                btnStockReady.clearAnimation();

                            btnStockReady.setVisibility(View.GONE);
                        }

                        // The local state changes only after the server confirms, keeping the icon
                        // in step with the server.
                        item.setState(newState);
                        updateItemCheckedStateLocally(saleBufferItemRow, btnCheckStock, item);
                        // Broadcasts the new state with a tag naming this click as the source.
                        salesNotificationsChangeObservable.notifyListeners(item.getState(), false, "SELL_BUFF_ADAPTER_CHECK_STOCK_CLICKED", null);
                    }
                }

                @Override
                public void ErrorAction(String ErrMsg) {
                    // Also clears the flag so later clicks are not locked out after a failure.
                    isUpdateingStockStatus = false;
                    showMessage("", mContext.getString(R.string.err_try_again));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Maps states 0, 1 and 2 to icons. Any other value leaves the previous icon.
     */
    private void updateItemCheckedStateLocally(View rootView, ImageView btnCheckStock, SellBuffData item)
    {
        if(item.getState() == 0)
            btnCheckStock.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_outline_check_box_outline_blank));
        else if(item.getState() == 1)
            btnCheckStock.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_outline_check_box));
        else if(item.getState() == 2)
            btnCheckStock.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications));
    }

    /**
     * The dialog's dismiss callback does nothing; any failure while showing it is only printed.
     */
    private void showMessage(final String title, final String msg) {
        try {
            final InfoDialog inf = new InfoDialog(this.mContext);
            inf.show(title, msg, () -> { });
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
