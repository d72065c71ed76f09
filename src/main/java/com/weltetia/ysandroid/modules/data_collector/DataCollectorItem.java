/*
 * Lets the user set the quantity of one collected item, received through the intent extras
 * COLLECTED_ITEM and COLLECTED_ITEM_NEW_Q, and returns the edited item as the activity result. The
 * screen shows the current quantity plus two linked fields, an amount to add and the resulting new
 * quantity. Editing either field recomputes the other through recallculateQuantity after a 300 ms
 * pause. Scans of the same barcode, while the screen is started, add to the shown quantity. Enter
 * or pressing OK sends the new field's value back through sendDataBack, and Back closes.
 */
package com.weltetia.ysandroid.modules.data_collector;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.logging.LogFile;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.IntentData;
import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataCollectorItem extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener, View.OnKeyListener {

    private TextView barcodeView = null;

    private TextView quantityView = null;

    private EditText quantityViewAdd = null;
    private EditText quantityViewNew = null;

    private View btnBack = null;
    private View btnOK = null;

    /**
     * Replaced in onCreate by a new empty CollectedItem when the intent has none, so later code
     * always has an item to read and update.
     */
    private CollectedItem collectedItem = null;

    /**
     * Initial add amount from the intent, 1 when absent.
     */
    private double addQuantity = 1;

    /**
     * Runs the delayed recalculations on the main thread; each TextWatcher removes its pending
     * runnable before posting again, so only the last edit within 300 ms triggers a recompute.
     */
    private final Handler handler = new Handler();
    private final Runnable getNewQAdd = new Runnable() {
        public void run() {
            recallculateQuantity(true);
        }
    };
    private final Runnable getNewQ = new Runnable() {
        public void run() {
            recallculateQuantity(false);
        }
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_collector_item);

        this.barcodeView = findViewById(R.id.data_collector_item_barcode);
        final TextView stockNameView = findViewById(R.id.data_collector_item_stock_name);
        this.quantityView = findViewById(R.id.data_collector_item_quantity);
        this.quantityViewAdd = findViewById(R.id.data_collector_item_quantity_add);
        this.quantityViewNew = findViewById(R.id.data_collector_item_quantity_new);
        this.btnBack = findViewById(R.id.data_collector_item_back);
        this.btnOK = findViewById(R.id.data_collector_item_ok);

        final Intent intent = getIntent();
        this.collectedItem = (CollectedItem) IntentData.GetObjectIntentData("COLLECTED_ITEM", intent);
        this.addQuantity = IntentData.GetDoubleIntentData("COLLECTED_ITEM_NEW_Q", intent, 1);

        if(this.collectedItem == null) this.collectedItem = new CollectedItem();

        this.barcodeView.setText(this.collectedItem.getBarcode());
        stockNameView.setText(this.collectedItem.getName());
        this.quantityView.setText(String.valueOf(this.collectedItem.getQuantity()));
        // The next recalculation fills the new field with shown plus add, e.g. item quantity 5 and
        // add 1 give new 6.
        this.quantityViewAdd.setText(String.valueOf(this.addQuantity));

        //calculate new
        recallculateQuantity(true);

        // The name and its caption are hidden together when the item has no name; unknown stock is
        // shown in red.
        stockNameView.setVisibility(stockNameView.getText().equals("") ? View.GONE : View.VISIBLE);
        findViewById(R.id.data_collector_item_stock_name_caption)
                .setVisibility(stockNameView.getVisibility());

        if(this.collectedItem.isUnknownStock()){
            stockNameView.setTextColor(Color.RED);
        }else stockNameView.setTextColor(Color.BLACK);

        this.quantityViewAdd.setOnClickListener(this);
        this.quantityViewAdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posts only while this field has focus. When recallculateQuantity writes into the
                // other, unfocused field, that field's watcher schedules nothing, so the two
                // fields don't keep updating each other in a loop.
                handler.removeCallbacks(getNewQAdd);
                if(quantityViewAdd.hasFocus()){
                    //wait 300 ms of no changes
                    handler.postDelayed(getNewQAdd, 300);
                }
            }
        });
        this.quantityViewAdd.setOnKeyListener(this);
        // Focus starts in the add field, so its edits drive the new quantity first.
        this.quantityViewAdd.requestFocus();

        this.quantityViewNew.setOnClickListener(this);
        this.quantityViewNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same focus guard as the add field, in the opposite direction.
                handler.removeCallbacks(getNewQ);
                if(quantityViewNew.hasFocus()){
                    //wait 300 ms of no changes
                    handler.postDelayed(getNewQ, 300);
                }
            }
        });
        this.quantityViewNew.setOnKeyListener(this);

        this.btnBack.setOnTouchListener(this);
        this.btnOK.setOnTouchListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Scans are handled only between onStart and onStop.
        EventManager.Subscribe(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventManager.Unsubscribe(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(final EventManager.BarcodeEvent event){
        try {
            // Parses the scan with the item's barcode mask and countable flag. A scan whose parsed
            // barcode differs from the displayed one is ignored; otherwise its quantity is added
            // to the shown quantity. Any failure is logged and shown in an error dialog.
            final BarcodeData barcodeData = GlobalFuncs.getComplexBarcode(event.getBarcode(), this.collectedItem.getBarcodeMask(), this.collectedItem.isCountable());
            if(!barcodeData.getBarcode().equals(this.barcodeView.getText())) return;

            addQuantity(barcodeData.getQuantity());
        }catch (Exception ex){
            ex.printStackTrace();
            LogFile.add(ex.getMessage());
            CustomDialogs.showErrorMessage(this.getApplicationContext(), ex.getMessage());
        }
    }

    /**
     * When true, new = shown quantity + add (shown 5, add 2 gives 7). When false, add = new - shown
     * quantity (shown 5, new 8 gives 3).
     */
    private void recallculateQuantity(final boolean calculatesNewQ){
        // Both start from the shown quantity: orig_q then gains the add amount, while new_q stays
        // as the base for deriving add from new.
        double orig_q = GlobalFuncs.parseQuantity(this.quantityView.getText().toString()); // shown quantity after scans
        final double new_q = GlobalFuncs.parseQuantity(this.quantityView.getText().toString()); // new quantity after actions
        double add_q = 0;

        try {
            // An empty add field counts as 0. Unparsable text stops the new-quantity path and
            // leaves the new field unchanged, while the add path goes on with 0.
            if(this.quantityViewAdd.getText().toString().length() != 0) add_q = Double.valueOf(this.quantityViewAdd.getText().toString());
        }catch (NumberFormatException ex){
            if(calculatesNewQ) return;
        }

        // A zero or negative add amount is ignored here, so this path never sets new below the
        // shown quantity.
        if(add_q > 0){
            orig_q += add_q; // orig quantity + add quantity
        }

        double quantity;

        if(calculatesNewQ){
            this.quantityViewNew.setText(String.valueOf(orig_q));
        }
        else{
            // An empty new field counts as 0, so clearing it sets add to minus the shown quantity,
            // e.g. shown 5 gives add -5; unparsable text changes nothing.
            quantity = 0;
            if(this.quantityViewNew.getText().toString().length() != 0){
                try {
                    quantity = Double.valueOf(this.quantityViewNew.getText().toString());
                }catch (NumberFormatException ex){
                    return;
                }
            }
            quantity = quantity - new_q;

            // This write schedules no recompute of new unless the add field holds focus, per the
            // watcher's focus guard.
            this.quantityViewAdd.setText(String.valueOf(quantity));
        }
    }

    private void addQuantity(final double quantity){
        // A scan carrying zero quantity changes nothing.
        if(quantity == 0) return;

        // Rounds to three decimals so repeated scans don't build up floating-point error, e.g. 0.1
        // + 0.2 gives 0.3 rather than 0.30000000000000004. New is then recomputed from the updated
        // shown quantity and the unchanged add amount, e.g. shown 5, add 1 and a scan of 2 give
        // shown 7 and new 8.
        final double new_quantity = GlobalFuncs.round(GlobalFuncs.parseQuantity(this.quantityView.getText().toString()) + quantity, 3);
        this.quantityView.setText(GlobalSettings.FormatFloat(new_quantity));
        recallculateQuantity(true);
    }

    /**
     * Writes the new field's value into the item and returns it with RESULT_OK. If that throws,
     * the message goes back under the ERROR extra with RESULT_CANCELED. The screen finishes in
     * both cases.
     */
    private void sendDataBack(){
        final Intent intent = new Intent();
        try {
            this.collectedItem.setQuantity(GlobalFuncs.parseQuantity(this.quantityViewNew.getText().toString()));
            intent.putExtra("COLLECTED_ITEM", this.collectedItem);
            setResult(RESULT_OK, intent);
        }catch (Exception ex){
            intent.putExtra("ERROR", ex.getMessage());
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Acts only on key release; every released key from the two quantity fields is consumed.
        if(event.getAction() != KeyEvent.ACTION_UP) return false;

        if(this.quantityViewAdd.getId() == v.getId()
                || this.quantityViewNew.getId() == v.getId()){
            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                    // Back finishes here without calling setResult.
                    finish();
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // Enter in the add field drops the pending delayed recalculation and runs it
                    // at once, so the quantity sent back matches the last typed add amount. In the
                    // new field its text is sent as it stands.
                    if(this.quantityViewAdd.getId() == v.getId()){
                        handler.removeCallbacks(getNewQAdd);
                        recallculateQuantity(true);
                    }
                    sendDataBack();
                    break;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onClick(final View v) {
        // Tapping a quantity field selects its text so typing replaces the value.
        if(this.quantityViewAdd.getId() == v.getId()){
            this.quantityViewAdd.selectAll();
        }else if(this.quantityViewNew.getId() == v.getId()){
            this.quantityViewNew.selectAll();
        }else if(this.btnOK.getId() == v.getId()){
            sendDataBack();
        }else if(this.btnBack.getId() == v.getId()){
            finish();
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The buttons act on press (ACTION_DOWN) rather than release and consume that touch; all
        // other touches return false.
        if(this.btnOK.getId() == v.getId() && event.getAction() == MotionEvent.ACTION_DOWN){
            sendDataBack();
        }else if(this.btnBack.getId() == v.getId() && event.getAction() == MotionEvent.ACTION_DOWN){
            finish();
        }else return false;

        return true;
    }
}
