/*
 * Edits one protocol stock row: its quantity and, where enabled, its consignment and best-before
 * date. onCreate reads the row and the options from the intent extras "Stock", "ProtocolID",
 * "EditMode", "Quantity" and "ScannedBarcode", then fills the fields. sendDataBack validates the
 * input, writes it into the same stock object and returns it as the "Stock" result. The
 * consignment/date panel (incomingContorlParams) is shown only when the row has active_partida or
 * active_vhodiashtcontrol equal to 1. Its visibility decides whether Enter on the quantity field
 * submits, whether the date is parsed and whether the clear icons react to typing. The best-before
 * field shows a DD/MM/YYYY placeholder, which the focus listener, the text watcher and the clear
 * button keep in step.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.validators.DateInputValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderProtocolsQuantity extends AppCompatActivity implements View.OnTouchListener, View.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener
{

    private EditText txtQuantity = null;
    private EditText txtConsignment = null;
    private EditText txtBestBefore = null;
    /**
     * Set once in onCreate to the starting quantity shown in the field.
     */
    private double old_quantity;
    private LinearLayout btnBack = null;
    private LinearLayout btnOK = null;
    /**
     * The row received through "Stock". sendDataBack changes it in place and puts it back in the
     * result intent.
     */
    private protocol_stock_data stock_info;
    private TextView txtBestBeforeFromFile = null;
    private TextView txtQuanittyInSmallPack = null;
    private TextView txtQuantityOrdered = null;

    private ImageView removeBestBefore = null;
    private ImageView removePartida = null;
    private LinearLayout incomingContorlParams = null;

    private boolean editMode = false;
    private String ScannedBarcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_protocols_quantity);

        // The starting quantity is the row's own quantity in edit mode, or else the "Quantity"
        // extra. For example, outside edit mode with no extra, the field shows 0 formatted.
        double quantity = 0 ;
        try
        {
            stock_info = (protocol_stock_data) getIntent().getSerializableExtra("Stock");
            int protocolID = getIntent().getIntExtra("ProtocolID",0);
            editMode = getIntent().getBooleanExtra("EditMode",false);
            ScannedBarcode = getIntent().getStringExtra("ScannedBarcode");
            if(editMode)
                quantity = stock_info.getQuantity();
            else
                quantity = getIntent().getDoubleExtra("Quantity",0);

            old_quantity = quantity;
        } catch (Exception e)
        {
            Toast.makeText(this, getString(R.string.err_get_input_data), Toast.LENGTH_LONG).show();

        }


        ((TextView) findViewById(R.id.order_protocol_stock_info_name)).setText(stock_info.getStkName());
        ((TextView) findViewById(R.id.order_protocol_stock_info_barcode)).setText("Баркод : " + ScannedBarcode);

        incomingContorlParams = findViewById(R.id.incomingContorlParams);
        txtQuantity = findViewById(R.id.order_protocol_simple_scanned_item_quantity);
        TextView txtQuantity_InStock = findViewById(R.id.order_protocol_simple_scanned_item_current_quantity);
        TextView txtLocation = findViewById(R.id.order_protocol_simple_scanned_item_location);
        TextView txtAdress = findViewById(R.id.order_protocol_simple_scanned_item_adress);
        txtConsignment = findViewById(R.id.order_protocol_simple_scanned_item_consignment);
        txtBestBefore = findViewById(R.id.order_protocol_simple_scanned_item_best_before);
        txtBestBeforeFromFile = findViewById(R.id.bestbefore_from_file);
        txtQuanittyInSmallPack = findViewById(R.id.quantity_in_small_pack);
        txtQuantityOrdered = findViewById(R.id.order_protocol_simple_scanned_item_quantity_in_protocol);

        removeBestBefore = findViewById(R.id.removeBestBefore);
        removePartida = findViewById(R.id.removePartida);

        btnBack = findViewById(R.id.order_protocol_stock_info_back);
        btnOK = findViewById(R.id.order_protocol_stock_info_ok);

        removeBestBefore.setOnClickListener(this);
        removePartida.setOnClickListener(this);

        txtQuantity.setOnKeyListener(this);
        txtQuantity.setSelectAllOnFocus(true);
        txtQuantity.setOnFocusChangeListener(this);
        txtBestBefore.setOnKeyListener(this);
        txtBestBefore.setOnFocusChangeListener(this);
        txtConsignment.setOnFocusChangeListener(this);
        txtConsignment.setSelectAllOnFocus(true);

        btnBack.setOnTouchListener(this);
        btnOK.setOnTouchListener(this);

        txtQuanittyInSmallPack.setText(GlobalSettings.FormatFloat(stock_info.getQuantity_in_small_pack()));
        txtQuantityOrdered.setText(GlobalSettings.FormatFloat(stock_info.getOrderedQuantity()));

        txtQuantity.setText(GlobalSettings.FormatFloat(quantity));
        // The on-hand figure is read before any edit. In edit mode it equals the starting value of
        // the editable quantity.
        txtQuantity_InStock.setText(GlobalSettings.FormatFloat(stock_info.getQuantity()));

        txtLocation.setText(stock_info.getLocation());
        txtAdress.setText(stock_info.getAdress());

        // Uses the same pattern that sendDataBack parses with and that the DD/MM/YYYY placeholder
        // mirrors.
        SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");

        // The date from the file is shown only when present; otherwise its label and value are
        // hidden.
        if (stock_info.getExpiration_date_from_file() != null) {
            txtBestBeforeFromFile.setText(ft.format(stock_info.getExpiration_date_from_file()));
        } else {
            findViewById(R.id.bestbefore_from_file_label).setVisibility(View.GONE);
            txtBestBeforeFromFile.setVisibility(View.GONE);
        }

        if (stock_info.getActive_partida() == 1 || stock_info.getActive_vhodiashtcontrol() == 1) {
            txtConsignment.setText(stock_info.getConsignment());

            // The row's stored expiration date takes priority over the file date. If both are
            // null, the field stays empty until it gets focus.
            if (stock_info.getExpirationDate() != null) {
                txtBestBefore.setText(ft.format(stock_info.getExpirationDate()));
            } else if (stock_info.getExpiration_date_from_file() != null) {
                txtBestBefore.setText(ft.format(stock_info.getExpiration_date_from_file()));
            }

            txtQuantity.setImeOptions(EditorInfo.IME_ACTION_GO);

            DateInputValidator mask = new DateInputValidator(txtBestBefore);

        } else {
            // Hiding the panel makes Enter on the quantity field submit directly, and sendDataBack
            // then skips date parsing.
            txtBestBeforeFromFile.setVisibility(View.GONE);
            incomingContorlParams.setVisibility(View.GONE);
            txtQuantity.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        txtQuantity.requestFocus();
        txtQuantity.selectAll();

        txtBestBefore.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears whenever the date text differs from the placeholder, and
                // only while the panel is visible.
                if(incomingContorlParams.getVisibility() == View.VISIBLE)
                    setRemoveBestBefore(!txtBestBefore.getText().toString().equals("DD/MM/YYYY"));
            }
        });

        txtConsignment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the consignment has text.
                if(incomingContorlParams.getVisibility() == View.VISIBLE)
                setRemovePartida(txtConsignment.getText().length() != 0);
            }
        });

    }

    private void setRemoveBestBefore(boolean bool)
    {
        if(bool)
            removeBestBefore.setVisibility(View.VISIBLE);
        else
            removeBestBefore.setVisibility(View.GONE);
    }

    private void setRemovePartida(boolean bool)
    {
        if(bool)
            removePartida.setVisibility(View.VISIBLE);
        else
            removePartida.setVisibility(View.GONE);
    }

    /**
     * Focus is cleared first, which fires onFocusChange. If the date field held the untouched
     * placeholder, it is reset to empty before any parsing happens.
     */
    private void sendDataBack()
    {

        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // An empty quantity shows an error dialog and keeps the screen open with nothing returned.
        if (txtQuantity.getText().toString().isEmpty()) {
            CustomDialogs.showErrorMessage(this, getString(R.string.err_stock_quantity_NA));
            return;
        }


        // Parsed with Double.parseDouble, so "12.5" becomes 12.5. "1,5" throws
        // NumberFormatException and gets the same error dialog as an empty field.
        try {
            if (!txtQuantity.getText().toString().isEmpty())
                if(editMode)
                    stock_info.setQuantity(Double.parseDouble(txtQuantity.getText().toString()));
                else
                    stock_info.setQuantity(Double.parseDouble(txtQuantity.getText().toString()));
        } catch (NumberFormatException e) {
            CustomDialogs.showErrorMessage(this, getString(R.string.err_stock_quantity_NA));
            return;
        }

        // Copied whether or not the panel is visible.
        stock_info.setConsignment(txtConsignment.getText().toString());

        Date date = null;

        // The date is parsed only while the panel is shown. A failed parse, such as empty text,
        // leaves date null, and a hidden panel also gives null. The row's expiration date is then
        // cleared by the next step.
        if (incomingContorlParams.getVisibility() == View.VISIBLE) {
            try {
                date = new SimpleDateFormat("dd/MM/yyyy").parse(txtBestBefore.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        stock_info.setExpirationDate(date);

        Intent intent = new Intent();

        intent.putExtra("Stock", stock_info);
        // The "editMode" extra carries the negation of the EditMode value received.
        intent.putExtra("editMode",!editMode);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public void onClick(View v) {
        // Clearing the date restores the placeholder rather than blank text, matching what the
        // focus listener shows while the field is being edited.
        if(v.getId() == removeBestBefore.getId()){
            txtBestBefore.setText("DD/MM/YYYY");
            setRemoveBestBefore(false);
        }else if (v.getId() == removePartida.getId()){
            txtConsignment.setText("");
            setRemovePartida(false);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {


        // 66 is KEYCODE_ENTER, handled on ACTION_UP. On the quantity field it submits only when
        // the panel is hidden; otherwise it returns false and the key falls through to default
        // handling. Enter on the date field always submits.
        if (v.getId() == txtQuantity.getId() && keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
            if(incomingContorlParams.getVisibility() == View.GONE)
            {
                sendDataBack();
                return true;
            }

        } else if (v.getId() == txtBestBefore.getId() && keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
            sendDataBack();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts on ACTION_DOWN, so a press submits or cancels at once. Back finishes without
        // setResult, so the caller gets RESULT_CANCELED.
        if (btnOK.getId() == v.getId() && event.getAction() == MotionEvent.ACTION_DOWN) {
            sendDataBack();
            return true;
        } else if (btnBack.getId() == v.getId() && event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == txtQuantity.getId()) {
            // nothing to do for the quantity field
        } else if (v.getId() == txtConsignment.getId()) {
            // The keyboard is shown and hidden explicitly for the consignment field as it gains
            // and loses focus.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (hasFocus)
                imm.showSoftInput(v, 0);
            else
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else if (v.getId() == txtBestBefore.getId()) {
            // Entering an empty date field shows the placeholder. Leaving it with the placeholder
            // untouched empties it again, so an unedited placeholder is never kept as a value.
            if (hasFocus && txtBestBefore.getText().toString().isEmpty())
                txtBestBefore.setText("DD/MM/YYYY");
            else if (!hasFocus && txtBestBefore.getText().toString().equals("DD/MM/YYYY"))
                txtBestBefore.setText("");
        }
    }
}
