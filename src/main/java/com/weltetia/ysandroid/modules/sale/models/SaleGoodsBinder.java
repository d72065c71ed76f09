/*
 * Binds cursor rows of goods and groups into sale-screen tiles in a RecyclerView, and turns taps
 * on goods into quantity requests sent to the host activity. bindView reads the cursor's current
 * row and styles the tile as either a group folder or a good. For goods it sums the quantity
 * already buffered in SellData's table info and registers the holder in the shared static
 * sell_groups_src.stocksViewGroups list, so SetStocksQuantityInBuf can later refresh every
 * registered quantity badge. On a click, each ViewHolderGood re-reads its own row through the
 * position stored in its layout tag. It then either forwards the item to the activity at once, or
 * counts repeated taps and forwards them after a one-second pause, tracked in the shared
 * sell_groups_src.timerList. The click paths cast the activity to SaleGroupOrGoodNotifier, so the
 * activity has to implement it.
 */
package com.weltetia.ysandroid.modules.sale.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.GroupsDataServer;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.adapters.AbstractViewElementBinder;
import com.weltetia.ysandroid.modules.sale.fragments.SalePagerFragment;
import com.weltetia.ysandroid.modules.sale.interfaces.ActivityCallback;
import com.weltetia.ysandroid.modules.sale.interfaces.SaleGroupOrGoodNotifier;
import com.weltetia.ysandroid.modules.sale.sell_groups_src;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;
import com.weltetia.ysandroid.types.TimerWithId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.weltetia.ysandroid.application.GlobalSettings.RestaurantGeneralSettings;

/**
 * Holds the tile sizes used during binding and the context used for dialogs. The constructor
 * empties the shared holder registry, so the registry gathers only holders bound after this binder
 * is created.
 */
public class SaleGoodsBinder extends AbstractViewElementBinder implements ActivityCallback {

    private salesNotificationsChangeObservable observable;
    private int containerHeight;
    /**
     * Height passed as goodsTableHeight; bindView divides it by the configured goods row count to
     * get each tile's minimum height.
     */
    private final int grouViewHeight;
    /**
     * Fixed height for the tile's frame layout params, applied both in the holder constructor and
     * again in bindView.
     */
    private final int itemHeight;
    /**
     * Used for the locked-bill dialog shown from the click handler.
     */
    private final Context context;

    public SaleGoodsBinder(Context context, Activity activity, Cursor cursor, int goodsTableHeight, int goodHeight) {
        super(activity, cursor);
        this.context = context;
        // Clears holders left by an earlier binder, so SetStocksQuantityInBuf does not walk tiles
        // from a previous list.
        sell_groups_src.stocksViewGroups.clear();
        this.grouViewHeight = goodsTableHeight;
        this.itemHeight = goodHeight;
    }

    /**
     * Refreshes the quantity badge of every registered good holder from the sale buffer. The
     * buffer lookup and summing run on the calling thread. Only the text update is posted to the
     * UI thread through sell_groups_src.activity, and any exception inside that posted update is
     * swallowed.
     */
    public static void SetStocksQuantityInBuf() {

        for (int i = 0; i < sell_groups_src.stocksViewGroups.size(); i++) {
            // The name view's tag holds the good's db_id, set in bindView's goods branch.
            final TextView textView = sell_groups_src.stocksViewGroups.get(i).itemView.findViewById(R.id.sell_stock_view_name);
            boolean isTransparent=textView.getText().toString().contains("trans");

            double quantity = 0;

            // Adds up every buffer entry for that id, e.g. two lines of 1 and 2.5 give 3.5.
            ArrayList<SellBuffData> buf = SellData.getTableInfo().getBuffItem((Integer) textView.getTag());
            for (int x = 0; x < buf.size(); x++)
                quantity += buf.get(x).getQuantity();

            // The values are copied into final locals so the posted Runnable can capture them. The
            // holder itself is fetched again by index when the Runnable runs.
            final int finalI = i;
            final double finalQq = quantity;

            if (sell_groups_src.stocksViewGroups.size() > 0)
                sell_groups_src.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // setText hides the badge when the sum is zero.
                            setText((TextView) sell_groups_src.stocksViewGroups.get(finalI).itemView.findViewById(R.id.sell_stock_view_quantity),finalQq);

                        } catch (Exception e) {
                        }
                    }
                });


        }
    }

    @Override
    public int getFragmentType() {
        // Reports the goods fragment type by enum ordinal, so the returned number changes if
        // SaleFragmentType constants are reordered.
        return SaleTypes.SaleFragmentType.FRAGMENT_GOODS.ordinal();
    }

    /**
     * Both ActivityCallback methods do nothing in this binder.
     */
    @Override
    public void setActivityCallback(SalePagerFragment saleFragment) {
    }

    @Override
    public void onActivityEvent() {

    }

    @Override
    public View createView(ViewGroup parent) {
        containerHeight = parent.getHeight();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the returned view itself; parent
        // is still passed so the XML root's layout params are resolved against it.
        return inflater.inflate(R.layout.sell_stock_view, parent, false);

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        // The holder's constructor installs the click handlers, so each view gets its listeners
        // once at creation rather than on every bind.
        return new ViewHolderGood(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, final int position) {
        // Every column read below uses the cursor's current row and never moves the cursor.
        super.bindView(holder, position);

        final ViewHolderGood viewHolder = (ViewHolderGood) holder;
        // Stores the adapter position on the tile; fillElementData moves the cursor back to it on
        // click, since the cursor may sit on another row by then.
        viewHolder.layout.setTag(position);
        // For example, a 600 px table with 4 configured rows gives each tile at least 150 px.
        viewHolder.layout.setMinimumHeight(grouViewHeight / RestaurantGeneralSettings.getGoodsRowsCount());
        // The tip column decides between the goods branch and the group branch below.
        SellData.SellItemType itemType = SellData.getSellType(cursor.getInt(cursor.getColumnIndex("tip")));
        int sotck_type = cursor.getInt(cursor.getColumnIndex("stk_type"));
        // The image and its container start hidden on every bind, so a recycled holder does not
        // keep the previous row's picture; the branches below re-show them when needed.
        viewHolder.pic.setVisibility(View.GONE);
        viewHolder.pic.setClipToOutline(true);
        viewHolder.pic_container.setVisibility(View.GONE);

        // Shared by both branches: natural width, the fixed itemHeight, and 10 px margins on every
        // side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, itemHeight);
        params.setMargins(10, 10, 10, 10);

        viewHolder.name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewHolder.name.setTextSize(RestaurantGeneralSettings.getGoodsMaxFontSize());
        // The name auto-sizes in 1 sp steps between the configured minimum and maximum goods font
        // sizes.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                viewHolder.name,
                RestaurantGeneralSettings.getGoodsMinFontSize(), RestaurantGeneralSettings.getGoodsMaxFontSize(), 1,
                TypedValue.COMPLEX_UNIT_SP);

        // The pending-tap counter uses a range 15 sp larger at both ends, e.g. a 12–20 sp setting
        // gives 27–35 sp.
        viewHolder.adding_quantity.setTextSize(RestaurantGeneralSettings.getGoodsMaxFontSize() + 15);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                viewHolder.adding_quantity,
                RestaurantGeneralSettings.getGoodsMinFontSize() + 15, RestaurantGeneralSettings.getGoodsMaxFontSize() + 15, 1,
                TypedValue.COMPLEX_UNIT_SP);

        // The quantity badge starts 3 sp below the maximum but auto-sizes over the same range as
        // the name.
        viewHolder.quantity.setTextSize(RestaurantGeneralSettings.getGoodsMaxFontSize() - 3);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                viewHolder.quantity,
                RestaurantGeneralSettings.getGoodsMinFontSize(), RestaurantGeneralSettings.getGoodsMaxFontSize(), 1,
                TypedValue.COMPLEX_UNIT_SP);

        viewHolder.name.setMinHeight(0);
        viewHolder.name.setMaxLines(3);
        // After the next layout pass, the name grows by the max font size value, which setHeight
        // treats as pixels. For example, a 40 px name with max font 18 becomes 58 px; sizes of 15
        // or less add nothing. The listener removes itself, so the growth happens once per bind
        // instead of on every layout pass.
        viewHolder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (RestaurantGeneralSettings.getGoodsMaxFontSize()>15) {
                    viewHolder.name.setHeight(
                            viewHolder.name.getHeight() + RestaurantGeneralSettings.getGoodsMaxFontSize()
                    );
                }
                viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Goods branch: a sellable item whose tile shows price, buffered quantity and picture.
        if (itemType!= SellData.SellItemType.GROUP) {

            // The db_id tag is the key used by the registry check below and by
            // SetStocksQuantityInBuf.
            viewHolder.name.setTag(cursor.getInt(cursor.getColumnIndex("db_id")));
            viewHolder.layout.setElevation(10F);
            viewHolder.innerLayout.setBackground(null);
            viewHolder.layout.setLayoutParams(params);
            viewHolder.layout.setBackground(activity.getResources().getDrawable(R.drawable.goods_button_selector));
            viewHolder.quantity.setVisibility(View.VISIBLE);
            // Price shows when prices are enabled globally, and always for a selection package,
            // whose price text is replaced by the choice label below.
            viewHolder.price.setVisibility((RestaurantGeneralSettings.isGoodsShowPrice() || sotck_type == GroupsDataServer.StockType.SELECTION_PACKAGE.getValue()) ? View.VISIBLE : View.GONE);
            // The name is hidden only when names are off and images are on, so turning both
            // settings off still keeps the name.
            viewHolder.name.setVisibility((!RestaurantGeneralSettings.isGoodsShowName() && RestaurantGeneralSettings.isGoodsShowImage()) ? View.GONE : View.VISIBLE);
            double quantity = 0;


            // Sums this good's buffered quantity; zero hides the badge, and any positive sum is
            // shown in the app's decimal format.
            ArrayList<SellBuffData> buf = SellData.getTableInfo().getBuffItem(cursor.getInt(cursor.getColumnIndex("db_id")));
            for (int x = 0; x < buf.size(); x++)
                quantity += buf.get(x).getQuantity();
            if (quantity > 0) viewHolder.quantity.setText(GlobalSettings.getDecimalFormat().format(quantity));
            else {
                viewHolder.quantity.setVisibility(View.GONE);
            }
            viewHolder.price.setText((sotck_type==GroupsDataServer.StockType.SELECTION_PACKAGE.getValue())?activity.getText(R.string.txt_choice):GlobalFuncs.getSumBasicFormat(cursor.getDouble(cursor.getColumnIndex("price"))));
            viewHolder.name.setText(cursor.getString(cursor.getColumnIndex("name")));

            // The holder joins the shared registry unless a registered holder's name already
            // carries the same db_id. A recycled holder that is already in the list now carries
            // the new id, so it is found and not added twice.
            boolean contain = false;
            for (int x = 0; x < sell_groups_src.stocksViewGroups.size(); x++) {
                if (((Integer) sell_groups_src.stocksViewGroups.get(x).itemView.findViewById(R.id.sell_stock_view_name).getTag()).intValue() == ((Integer) viewHolder.name.getTag()).intValue()) {
                    contain = true;
                    break;
                }
            }


            if (!contain)
                sell_groups_src.stocksViewGroups.add(viewHolder);


            // The pic column holds Base64-encoded image bytes; a null or empty blob leaves the
            // picture hidden.
            byte[] image = cursor.getBlob(cursor.getColumnIndex("pic"));
            if (image != null && image.length > 0) {
                byte[] bires = Base64.decode(image, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a readable image.
                Bitmap bm = BitmapFactory.decodeByteArray(bires, 0, bires.length);
                    if (bm != null) {
                        viewHolder.pic.setAdjustViewBounds(true);
                        viewHolder.pic.setImageBitmap(bm);
                        viewHolder.pic.setVisibility(View.VISIBLE);
                        // The image view is made visible, but its container follows the show-image
                        // setting, so with images off the picture stays hidden.
                        viewHolder.pic_container.setVisibility(RestaurantGeneralSettings.isGoodsShowImage()?View.VISIBLE:View.GONE);
                        return;
                    }
                viewHolder.pic_container.setVisibility(RestaurantGeneralSettings.isGoodsShowImage()?View.VISIBLE:View.GONE);
                viewHolder.pic.setVisibility(View.VISIBLE);
            }


        } else {
            viewHolder.name.setTag(0);
            viewHolder.layout.setElevation(15);
            viewHolder.layout.setBackground(activity.getResources().getDrawable(R.drawable.custom_shadow));
            viewHolder.layout.setLayoutParams(params);

            // The inner layout fills the tile's height with a 5 px inset, so the group selector
            // sits inside the shadow background.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            p.setMargins(5, 5, 5, 5); // left top right bottom
            viewHolder.layoutInner.setBackground(activity.getResources().getDrawable(R.drawable.group_button_selector));
            viewHolder.layoutInner.setLayoutParams(p);
            viewHolder.layoutInner.setElevation(1F);

            // INVISIBLE, unlike GONE, keeps the space these views take, so group tiles keep the
            // same inner layout as goods tiles.
            viewHolder.quantity.setVisibility(View.INVISIBLE);
            viewHolder.price.setVisibility(View.INVISIBLE);

            viewHolder.name.setBackground(activity.getResources().getDrawable(R.drawable.name_rounded_background_white));
            viewHolder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            viewHolder.name.setTextColor(activity.getResources().getColor(R.color.text_color_selector));

            // With one column per row, groups show a generic folder icon in the picture slot.
            if (GlobalSettings.ysApp.getColumnsPerRow() == 1) {

                viewHolder.pic_container.setVisibility(View.VISIBLE);
                viewHolder.pic.setVisibility(View.VISIBLE);

                viewHolder.pic.setImageDrawable(ContextCompat.getDrawable(activity.getBaseContext(), R.drawable.folder_48));

            }
        }

    }


    /**
     * Shows val in the app's decimal format when it is positive; zero or a negative value hides
     * the view instead.
     */
    static public void setText(TextView text,double val){
        if(val>0){
            text.setText(GlobalSettings.getDecimalFormat().format(val));
            text.setVisibility(View.VISIBLE);
        }
        else{
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Non-static, so it can read the binder's cursor, activity, context and itemHeight. All its
     * click handling is set up once, in its constructor.
     */
    public class ViewHolderGood extends RecyclerView.ViewHolder {

        /**
         * Outer tile; its tag carries the adapter position that fillElementData reads.
         */
        final View layout;
        final LinearLayout pic_container;
        final ImageView pic;
        final AppCompatTextView name;
        final TextView price;
        final TextView quantity;
        final FrameLayout adding_q_form;
        /**
         * Count of taps waiting to be sent. Both click handlers parse its text as a plain integer.
         */
        final TextView adding_quantity;
        final View layoutInner;
        final LinearLayout innerLayout;
        public final ProgressBar stockActionProgress;

        /**
         * Rebuilds the clicked row's data from the cursor. It moves to the position in layout's
         * tag and reads the columns into a GroupsDataServer to get the raw comments text. It then
         * returns a GroupsDataServerB with those comments parsed from a JSON array. It returns
         * null when the comments fail to parse, and both click listeners then ignore the tap.
         */
        private GroupsDataServerB fillElementData() {

            GroupsDataServer groupData;

            cursor.moveToPosition((Integer) layout.getTag());
            if (activity instanceof SaleGroupOrGoodNotifier)
                groupData = new GroupsDataServer(
                        cursor.getInt(cursor.getColumnIndex("db_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("tip")),
                        cursor.getDouble(cursor.getColumnIndex("price")),
                        -1,
                        cursor.getInt(cursor.getColumnIndex("stk_type")),
                        cursor.getInt(cursor.getColumnIndex("req_modifier")),
                        layout.getMeasuredHeight(),
                        cursor.getDouble(cursor.getColumnIndex("quantity")),
                        cursor.getString(cursor.getColumnIndex("location")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("comments"))
                );
            else
                groupData = null;
            // Blank or whitespace-only comments give a null comments list, not an empty one.
            String commentJSON = groupData.getComments().trim();
            if (commentJSON.length() == 0)
                return new GroupsDataServerB(
                        cursor.getInt(cursor.getColumnIndex("db_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("tip")),
                        cursor.getDouble(cursor.getColumnIndex("price")),
                        -1,
                        cursor.getInt(cursor.getColumnIndex("stk_type")),
                        cursor.getInt(cursor.getColumnIndex("req_modifier")),
                        layout.getMeasuredHeight(),
                        cursor.getDouble(cursor.getColumnIndex("quantity")),
                        cursor.getString(cursor.getColumnIndex("location")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        (ArrayList<CommentsData>) null
                );
            try {
                JSONArray jsonArray = new JSONArray(commentJSON);
                ArrayList<CommentsData> comments = new ArrayList<>();

                for (int x = 0; x < jsonArray.length(); x++) {

                    // Each array element must be a JSON object; any other element makes the cast
                    // throw, and the method returns null.
                    CommentsData comment = new CommentsData((JSONObject) jsonArray.get(x));
                    comments.add(comment);
                }
                return new GroupsDataServerB(
                        cursor.getInt(cursor.getColumnIndex("db_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("tip")),
                        cursor.getDouble(cursor.getColumnIndex("price")),
                        -1,
                        cursor.getInt(cursor.getColumnIndex("stk_type")),
                        cursor.getInt(cursor.getColumnIndex("req_modifier")),
                        layout.getMeasuredHeight(),
                        cursor.getDouble(cursor.getColumnIndex("quantity")),
                        cursor.getString(cursor.getColumnIndex("location")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        comments
                );
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Looks up the tile's views and installs three listeners. A click on the progress view
         * commits the pending counter into the quantity badge. A click on the tile sends a good to
         * the activity or counts taps on it. A long click forwards the row to the activity.
         */
        ViewHolderGood(final View itemView) {
            super(itemView);
            stockActionProgress = itemView.findViewById(R.id.stockAction);
            adding_q_form = itemView.findViewById(R.id.adding_quantity_form);
            adding_quantity = itemView.findViewById(R.id.adding_quantity);
            name = itemView.findViewById(R.id.sell_stock_view_name);
            price = itemView.findViewById(R.id.sell_stock_view_price);
            quantity = itemView.findViewById(R.id.sell_stock_view_quantity);
            layout = itemView.findViewById(R.id.sell_stock_view_layout);
            pic = itemView.findViewById(R.id.sell_stock_view_image);
            pic_container = itemView.findViewById(R.id.sell_stock_view_image_container);
            innerLayout = itemView.findViewById(R.id.innerLayout);
            layoutInner = itemView.findViewById(R.id.sell_stock_view_layout_inner);
            // Cleared here; bindView sets the background per row type.
            layout.setBackground(null);
            name.setWidth(30000);
            // Commits the pending counter by adding adding_quantity to the displayed quantity,
            // e.g. a badge of 2 and a counter of 3 show 5. It then resets the counter to 0,
            // restores the tile's normal colors and hides the counter form. The tile is disabled
            // meanwhile and is re-enabled from the worker thread about 333 ms later.
            stockActionProgress.setOnClickListener(v -> {
                itemView.setEnabled(false);
                if (adding_q_form.getVisibility() == View.VISIBLE) {
                    // The spinner appears only if the counter form was open.
                    stockActionProgress.setVisibility(View.VISIBLE);
                }
                final Boolean[] isSuccess = {false};
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Both texts must parse as plain integers, or Integer.parseInt
                                // throws; the sum is computed and shown on the UI thread.
                                Integer quantity = Integer.valueOf(Integer.parseInt(ViewHolderGood.this.quantity.getText().toString())) + Integer.parseInt(adding_quantity.getText().toString());
                                adding_quantity.setText("0");
                                stockActionProgress.setTag(0);
                                if (name.getAnimation() != null)
                                    name.clearAnimation();

                                layout.setBackground(activity.getResources().getDrawable(R.drawable.tables_shape_gray));
                                name.setTextColor(activity.getResources().getColor(R.color.new_text_color));
                                price.setTextColor(activity.getResources().getColor(R.color.new_accent_color));

                                ViewHolderGood.this.adding_q_form.setVisibility(View.GONE);
                                ViewHolderGood.this.quantity.setVisibility(View.VISIBLE);
                                ViewHolderGood.this.quantity.setText(String.valueOf(quantity));

                            }
                        });
                        try {
                            // The pause keeps the tile disabled and the spinner visible for about
                            // a third of a second after the commit.
                            Thread.sleep(333);
                        } catch (Exception e) {
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                itemView.setEnabled(true);
                                stockActionProgress.setVisibility(View.GONE);
                            }
                        });


                    }
                }).start();
            });
            // Initial size, replaced in bindView by params that also carry margins.
            layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, itemHeight));
            // The counter form starts hidden; it opens on the first counted tap of a good.
            adding_q_form.setVisibility(View.GONE);
            // Non-stock items, such as groups, go straight to the activity. Stock items get a
            // dialog when the bill is locked, are ignored while that same id is in progress, and
            // are otherwise handled on a worker thread.
            itemView.setOnClickListener(v -> {
                final GroupsDataServerB data_b = fillElementData();
                final Boolean[] isSuccess = {true};
                if (data_b != null) {

                    if (SellData.getSellType(data_b.getKindType()) == SellData.SellItemType.STOCK) {
                        if (SellData.getTableInfo().isLocked()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomDialogs.showInfoMessage(context, "Внимание", "Сметката е заключена.");
                                }
                            });
                        } else {
                            // Taps on the good whose id is in sell_groups_src.stock_id_in_progress
                            // are dropped.
                            if (sell_groups_src.stock_id_in_progress == data_b.getId())
                                return;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Integer> stockTypes = new ArrayList<>();
                                    stockTypes.add(14);
                                    stockTypes.add(15);
                                    // Tap counting is skipped for kinds 14 and 15, for items that
                                    // need a modifier, and for every item when quantity input is
                                    // enabled.
                                    if (RestaurantGeneralSettings.isGoodsInputQuantity() || data_b.getReqModifier() || stockTypes.contains(data_b.getKindType())) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adding_quantity.setText(String.valueOf(1));
                                                // With the counter preset to 1, kinds 14 and 15 go
                                                // through the click callback and the other cases
                                                // through the long-click callback.
                                                if (stockTypes.contains(data_b.getKindType()))
                                                    ((SaleGroupOrGoodNotifier) activity).onGroupOrGoodClick(data_b, ViewHolderGood.this);
                                                else ((SaleGroupOrGoodNotifier) activity).onGroupOrGoodLongClick(data_b, ViewHolderGood.this);
                                            }
                                        });
                                    } else {
                                        // Counting path: each tap raises the counter and restarts
                                        // a one-second timer for this good. Three taps within a
                                        // second therefore reach the activity as one click
                                        // carrying quantity 3.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adding_quantity.setTag(1);
                                                adding_q_form.setVisibility(View.VISIBLE);

                                            }
                                        });

                                        // flush pending timers of other goods right away
                                        Iterator<TimerWithId> runningIterator = sell_groups_src.timerList.iterator();
                                        while (runningIterator.hasNext()) {
                                            TimerWithId timerWithId = runningIterator.next();
                                            if (!timerWithId.id.equals(data_b.getId())) {
                                                // Every other good's timer that has not fired is
                                                // cancelled, and its task is run at once on this
                                                // worker thread, so that good's count is sent before
                                                // this one's starts. Entries already marked as run
                                                // are left in the list.
                                                if (!timerWithId.isRunned) {
                                                    timerWithId.isRunned = true;
                                                    timerWithId.timer.cancel();
                                                    timerWithId.timer.purge();
                                                    timerWithId.task.run();
                                                    try {
                                                        runningIterator.remove();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        }

                                        // Reads the counter text on this worker thread and adds
                                        // one, e.g. 0 becomes 1 on the first tap after a commit,
                                        // then 2 on the next tap.
                                        int finalQ = Integer.parseInt(adding_quantity.getText().toString()) + 1;
                                        // data_b is the object the timer later hands to the
                                        // activity, so it carries the latest count.
                                        data_b.setQuantity(new Double(finalQ));
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adding_quantity.setText(String.valueOf(finalQ));
                                            }
                                        });


                                        // Drops this good's previous timer, so only the timer from
                                        // the latest tap can fire.
                                        Iterator<TimerWithId> iterator = sell_groups_src.timerList.iterator();
                                        while (iterator.hasNext()) {
                                            TimerWithId timer = iterator.next();
                                            if (timer.id.equals(data_b.getId())) {
                                                timer.timer.cancel();
                                                timer.timer.purge();
                                                timer.task.cancel();
                                                timer.isRunned = true;
                                                iterator.remove();
                                            }
                                        }
                                        Timer timer = new Timer();
                                        // Runs on the Timer's own thread, not the UI thread. It
                                        // marks the first list entry that is either this good's or
                                        // still pending as run, then sends data_b through the
                                        // click callback.
                                        TimerTask timer_task = new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                for (TimerWithId t : sell_groups_src.timerList) {
                                                    if (t.id.equals(data_b.getId()) || !t.isRunned) {
                                                        t.isRunned = true;
                                                        break;
                                                    }
                                                }

                                                ((SaleGroupOrGoodNotifier) activity).onGroupOrGoodClick(data_b, ViewHolderGood.this);
                                            }
                                        };


                                        // One second with no further tap on this good triggers the
                                        // send.
                                        timer.schedule(timer_task, 1000);
                                        // Registered so that later taps on this good or on other
                                        // goods can cancel or flush it.
                                        sell_groups_src.timerList.add(new TimerWithId(timer, data_b.getId(), timer_task));
                                    }
                                }
                            }).start();


                        }
                    }
                    else
                        ((SaleGroupOrGoodNotifier) activity).onGroupOrGoodClick(data_b, ViewHolderGood.this);
                }
            });

            // Returns the activity's result as whether the long click was consumed, or false when
            // the row's comments fail to parse.
            itemView.setOnLongClickListener(v -> {
                GroupsDataServerB data_b = fillElementData();
                if (data_b != null)
                    return ((SaleGroupOrGoodNotifier) activity).onGroupOrGoodLongClick(data_b, ViewHolderGood.this);
                return false;
            });
        }
    }
}
