/*
 * Lets the user set how much of one stock item to move between stores, either for a new
 * transfer-list entry or for an existing one. The caller passes the stock data, an optional
 * existing list entry and that entry's list index in the starting intent. onCreate fills the
 * screen and builds the batch spinner, whose selections onItemSelected tracks. onClick checks the
 * entered quantity and, where a batch-free entry for the same stock already sits in the shared
 * list of TransferStockFragment, asks for confirmation first. finishActivity then hands the
 * quantity, batch choice and index back as the activity result.
 */
package com.weltetia.ysandroid.modules.transfer_stock;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockListEntry;
import com.weltetia.ysandroid.interfaces.DialogEventListener;

import java.util.ArrayList;

public class TransferStockStockDetailsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Required: onCreate reads it without a null check, so the caller must always supply the
     * "transferStockInfo" extra.
     */
    private TransferStockInfo stockInfo = null;
    /**
     * Null when the screen adds a new entry; otherwise it supplies the starting quantity and batch
     * name.
     */
    private TransferStockListEntry transferStockListEntry = null;
    /**
     * Position of the entry being edited in the caller's list, or -1 when adding; every
     * add-or-edit decision below compares it with -1.
     */
    int editingStockListIndex = -1;

    private TextView txtStockName = null;
    private TextView txtStockPriceLabel = null;
    private TextView txtStockPrice = null;
    private TextView txtStockAddress = null;
    private TextView txtStockLocation = null;
    private TextView txtFromStoreQuantity = null;
    private TextView txtToStoreQuantity = null;
    private EditText inputTransferQty = null;
    private TextView txtBatchesLabel = null;
    private Spinner spinnerBatches = null;
    private TextView txtAddedQuantitySoFarLabel = null;
    private TextView txtAddedQuantitySoFar = null;
    private TextView txtAddedBatchQuantitySoFarLabel = null;
    private TextView txtAddedBatchQuantitySoFar = null;
    private EditText inputNewBatchName = null;
    private Button btnDelete = null;
    private Button btnCancel = null;
    private Button btnOK = null;

    /**
     * Custom result code for deletion, kept apart from the standard RESULT_OK (-1) and
     * RESULT_CANCELED (0) codes that the other exits use.
     */
    public static final int RESULT_DELETED = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_transfer_stock_details_activity);

        // All three extras come from the caller's intent; a missing index defaults to -1, which
        // means add mode.
        stockInfo = (TransferStockInfo) getIntent().getSerializableExtra("transferStockInfo");
        transferStockListEntry = (TransferStockListEntry) getIntent().getSerializableExtra("transferStockListEntry");
        editingStockListIndex = getIntent().getIntExtra("editingStockListIndex", -1);
        boolean isEditing = editingStockListIndex != -1;

        txtStockName = findViewById(R.id.txtStockName);
        txtStockPriceLabel = findViewById(R.id.txtStockPriceLabel);
        txtStockPrice = findViewById(R.id.txtStockPrice);
        txtStockAddress = findViewById(R.id.txtStockAddress);
        txtStockLocation = findViewById(R.id.txtStockLocation);
        txtFromStoreQuantity = findViewById(R.id.txtFromStoreQuantity);
        txtToStoreQuantity = findViewById(R.id.txtToStoreQuantity);
        inputTransferQty = findViewById(R.id.inputTransferQty);
        txtBatchesLabel = findViewById(R.id.txtBatchesLabel);
        spinnerBatches = findViewById(R.id.spinnerBatches);
        txtAddedQuantitySoFarLabel = findViewById(R.id.txtAddedQuantitySoFarLabel);
        txtAddedQuantitySoFar = findViewById(R.id.txtAddedQuantitySoFar);
        txtAddedBatchQuantitySoFarLabel = findViewById(R.id.txtAddedBatchQuantitySoFarLabel);
        txtAddedBatchQuantitySoFar = findViewById(R.id.txtAddedBatchQuantitySoFar);
        inputNewBatchName = findViewById(R.id.inputNewBatchName);
        // Starts hidden; only onItemSelected shows it, when the "new batch" spinner item is
        // chosen.
        inputNewBatchName.setVisibility(View.GONE);
        btnDelete = findViewById(R.id.btnDelete);
        btnCancel = findViewById(R.id.btnCancel);
        btnOK = findViewById(R.id.btnOK);

        txtStockName.setText(stockInfo.getStockName());

        txtStockPriceLabel.setText(getResources().getString(R.string.txt_price));
        // Two decimals plus the currency string, e.g. a price of 3.5 becomes "3.50 " followed by
        // the currency text; String.format uses the default locale, so the decimal separator can
        // differ.
        txtStockPrice.setText(String.format("%.2f %s",
                stockInfo.getPrice(),
                getResources().getString(R.string.currency)));

        txtStockAddress.setText(stockInfo.getAddress());

        txtStockLocation.setText(stockInfo.getLocation());

        txtFromStoreQuantity.setText(GlobalSettings.getDecimalFormat().format(stockInfo.getFromStoreQuantity()));
        txtToStoreQuantity.setText(GlobalSettings.getDecimalFormat().format(stockInfo.getToStoreQuantity()));

        // The existing entry's quantity wins over the stock's default quantity; concatenating with
        // "" turns the number into text.
        inputTransferQty.setText(
                (transferStockListEntry != null
                        ? transferStockListEntry.getQuantityToTransfer()
                        : stockInfo.getQuantity())
                + ""
        );
        // The cursor is moved to the end and all text is selected, so the first keystroke replaces
        // the prefilled quantity instead of appending to it.
        inputTransferQty.setSelection(inputTransferQty.getText().length());
        inputTransferQty.requestFocus();
        inputTransferQty.setSelectAllOnFocus(true);
        inputTransferQty.selectAll();

        btnDelete.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        // Edit mode offers Delete in place of Cancel; add mode offers Cancel only.
        if (isEditing == true) {
            btnCancel.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
        }
        else {
            btnCancel.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
        }

        // Batch-tracked stock: the spinner lists every batch as "name - quantity", and the
        // per-batch added quantity replaces the plain added-quantity row.
        if (stockInfo.getWorksWithBatches() == true) {
            txtAddedQuantitySoFarLabel.setVisibility(View.GONE);
            txtAddedQuantitySoFar.setVisibility(View.GONE);

            txtBatchesLabel.setVisibility(View.VISIBLE);
            spinnerBatches.setVisibility(View.VISIBLE);
            txtAddedBatchQuantitySoFarLabel.setVisibility(View.VISIBLE);
            txtAddedBatchQuantitySoFar.setVisibility(View.VISIBLE);

            // The listener is registered only here, so onItemSelected never runs for stock without
            // batch tracking.
            spinnerBatches.setOnItemSelectedListener(this);

            boolean foundBatch = false;
            ArrayList<String> items = new ArrayList<>();

            for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
                BatchInfo batchInfo = stockInfo.getBatchInfos().get(i);
                items.add(batchInfo.getBatchName() + " - " + batchInfo.getQuantity());
            }

            // Last entry lets the user enter a new batch name
            items.add(getString(R.string.new_batch));

            spinnerBatches.setAdapter(new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    items
            ));

            // A non-empty batch name on the entry picks the matching spinner row. If no batch has
            // that name, the last row ("new batch") is chosen and the name is put into the
            // new-batch field. For example, with batches A and B and an entry for C, row 2 is
            // selected and the field holds "C".
            if (transferStockListEntry != null && transferStockListEntry.getBatchName().compareTo("") != 0) {
                for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
                    if (transferStockListEntry.getBatchName().equals(stockInfo.getBatchInfos().get(i).getBatchName())) {
                        spinnerBatches.setSelection(i);
                        foundBatch = true;
                        break;
                    }
                }

                if (foundBatch == false) {
                    spinnerBatches.setSelection(items.size() - 1);
                    inputNewBatchName.setText(transferStockListEntry.getBatchName());
                }
            }
        }
        else {
            // Stock without batch tracking: the batch views are hidden, and any batch spinner
            // shown below holds a single item.
            txtBatchesLabel.setVisibility(View.GONE);
            spinnerBatches.setVisibility(View.GONE);
            txtAddedBatchQuantitySoFarLabel.setVisibility(View.GONE);
            txtAddedBatchQuantitySoFar.setVisibility(View.GONE);

            double addedQty = getAddedQuantitiesSoFar();

            // The total already listed is shown only when adding, because while editing that total
            // is the entry itself.
            if (addedQty > 0 && isEditing == false) {
                txtAddedQuantitySoFarLabel.setVisibility(View.VISIBLE);
                txtAddedQuantitySoFar.setVisibility(View.VISIBLE);
                txtAddedQuantitySoFar.setText(GlobalSettings.getDecimalFormat().format(addedQty));
            }
            else {
                txtAddedQuantitySoFarLabel.setVisibility(View.GONE);
                txtAddedQuantitySoFar.setVisibility(View.GONE);
            }

            // With batch infos present, the one spinner item is the edited entry's batch and
            // quantity. Otherwise it is the first batch of the stock.
            if (stockInfo.getBatchInfos().size() > 0) {
                txtBatchesLabel.setVisibility(View.VISIBLE);
                spinnerBatches.setVisibility(View.VISIBLE);

                BatchInfo batchInfo = stockInfo.getBatchInfos().get(0);
                ArrayList<String> items = new ArrayList<>();
                boolean foundBatch = false;

                if (transferStockListEntry != null && transferStockListEntry.getBatchName().compareTo("") != 0) {
                    items.add(transferStockListEntry.getBatchName() + " - " + transferStockListEntry.getQuantityToTransfer());

                    for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
                        if (transferStockListEntry.getBatchName().equals(stockInfo.getBatchInfos().get(i).getBatchName())) {
                            spinnerBatches.setSelection(i);
                            foundBatch = true;
                            break;
                        }
                    }

                    if (foundBatch == false) {
                        spinnerBatches.setSelection(items.size() - 1);
                        inputNewBatchName.setText(transferStockListEntry.getBatchName());
                    }
                }
                else {
                    items.add(batchInfo.getBatchName() + " - " + batchInfo.getQuantity());
                }

                spinnerBatches.setAdapter(new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        items
                ));
            }
        }
    }

    // Quantity already added to the list for this stock without a batch
    private double getAddedQuantitiesSoFar() {
        // Reads the list owned by the TransferStockFragment instance, so that fragment must exist
        // while this screen is open. The method returns the quantity of the first entry with the
        // same stock id and an empty batch name, or 0 if there is none.
        ArrayList<TransferStockListEntry> entries = TransferStockFragment.getInstance().stockListEntries;
        TransferStockListEntry getE;
        for (int i = 0; i < entries.size(); i++) {
            getE = entries.get(i);
            if (getE.getStockId() == stockInfo.getStockId() && getE.getBatchName().equals("")) {
                return getE.getQuantityToTransfer();
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Delete asks first; on confirmation the index is sent back with RESULT_DELETED so the
        // caller can remove that entry. Declining leaves the screen open.
        if (v.getId() == btnDelete.getId()) {
            CustomDialogs.showQuestionDialog(this,
                    getString(R.string.stock_delete),
                    getString(R.string.question_delete_stock),
                    getString(R.string.action_delete),
                    getString(R.string.action_cancel),
                    new DialogEventListener() {
                        @Override
                        public void onPositiveClick(Object data) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("editingStockListIndex", editingStockListIndex);
                            setResult(RESULT_DELETED, returnIntent);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
        }
        else if (v.getId() == btnCancel.getId()) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        else if (v.getId() == btnOK.getId()) {
            // Empty or non-numeric text makes parseDouble throw; an error dialog is shown and the
            // screen stays open with nothing returned.
            double qty = 0.0;
            try {
                qty = Double.parseDouble(inputTransferQty.getText().toString());
            }
            catch (Exception ex) {
                new InfoDialog(this).show(
                        getString(R.string.cap_error),
                        getString(R.string.err_missing_quantity),
                        () -> {});
                return;
            }

            boolean isEditing = editingStockListIndex != -1;
            double addedQty = getAddedQuantitiesSoFar();

            // When adding, and a batch-free entry for this stock already exists, the user confirms
            // the combined amount. For example, 2 already listed and 3 entered shows 2 and 5. An
            // existing quantity of exactly 1 picks the singular wording.
            if (addedQty != 0 && isEditing == false) {
                String confirmMsg;
                if (addedQty == 1) {
                    confirmMsg = getString(R.string.question_transfer_stock_confirm_multiple_singular);
                }
                else {
                    confirmMsg = getString(R.string.question_transfer_stock_confirm_multiple);
                }
                SpannableString msg = new SpannableString(
                        String.format(
                                confirmMsg,
                                GlobalSettings.getDecimalFormat().format(addedQty),
                                GlobalSettings.getDecimalFormat().format(qty + addedQty)
                        )
                );
                // qty is reassigned inside the try block, so it is not effectively final; this
                // copy lets the anonymous listener capture it.
                double finalQty = qty;
                String finalMsg = msg.toString();
                CustomDialogs.showQuestionDialog(
                        this,
                        getString(R.string.confirm),
                        finalMsg,
                        getString(R.string.yes),
                        getString(R.string.no),
                        new DialogEventListener() {
                            @Override
                            public void onPositiveClick(Object data) {
                                // Only "yes" finishes; "no" leaves the screen open for another
                                // quantity.
                                finishActivity(finalQty);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });

            }
            else {
                // No earlier batch-free entry, or edit mode: the result is returned at once.
                finishActivity(qty);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == spinnerBatches.getId()) {
            // The position after the last batch is the "new batch" entry
            if (position == stockInfo.getBatchInfos().size()) {
                inputNewBatchName.setVisibility(View.VISIBLE);
                txtAddedBatchQuantitySoFar.setVisibility(View.GONE);
                txtAddedBatchQuantitySoFarLabel.setVisibility(View.GONE);
            }
            else {
                inputNewBatchName.setVisibility(View.GONE);
                // Clearing the field here keeps finishActivity from returning a stale new-batch
                // name after the user switches back to an existing batch.
                inputNewBatchName.setText("");
                boolean hasAdded = false;
                ArrayList<TransferStockListEntry> entries = TransferStockFragment.getInstance().stockListEntries;
                TransferStockListEntry getE;
                // The first list entry for this stock and the selected batch name supplies the
                // already-added figure; with no match the row is hidden and reset to "0".
                for (int i = 0; i < entries.size(); i++) {
                    getE = entries.get(i);
                    if (getE.getStockId() == stockInfo.getStockId() && getE.getBatchName().equals(stockInfo.getBatchInfos().get(position).getBatchName())) {
                        txtAddedBatchQuantitySoFar.setVisibility(View.VISIBLE);
                        txtAddedBatchQuantitySoFarLabel.setVisibility(View.VISIBLE);
                        txtAddedBatchQuantitySoFar.setText(GlobalSettings.getDecimalFormat().format(getE.getQuantityToTransfer()));
                        hasAdded = true;
                        break;
                    }
                }
                if (hasAdded == false) {
                    txtAddedBatchQuantitySoFar.setVisibility(View.GONE);
                    txtAddedBatchQuantitySoFarLabel.setVisibility(View.GONE);
                    txtAddedBatchQuantitySoFar.setText("0");
                }
            }
        }
    }

    /**
     * Returns the result to the caller through intent extras. selectedBatchIndex stays -1 when the
     * stock has no batch infos. Otherwise it is the spinner position, which equals the batch count
     * when "new batch" is selected. For a stock without batches that edits an entry with a known
     * batch, it is that batch's index in the stock's batch list.
     */
    private void finishActivity(double qty) {
        int selectedBatchIndex = -1;

        // With no batch infos the index stays -1, whatever the spinner shows.
        if (stockInfo.getBatchInfos().size() > 0) {
            selectedBatchIndex = spinnerBatches.getSelectedItemPosition();
            // Stock without batch tracking shows a one-item spinner, so its position is always 0.
            // The edited entry's batch name is matched against the stock's batches instead; if
            // none matches, the spinner position stays.
            if (stockInfo.getWorksWithBatches() == false && transferStockListEntry != null) {
                for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
                    if (transferStockListEntry.getBatchName().equals(stockInfo.getBatchInfos().get(i).getBatchName())) {
                        selectedBatchIndex = i;
                        break;
                    }
                }
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("transferStockInfo", stockInfo);
        returnIntent.putExtra("quantityToTransfer", qty);
        returnIntent.putExtra("selectedBatchIndex", selectedBatchIndex);
        returnIntent.putExtra("editingStockListIndex", editingStockListIndex);
        // Holds whatever the new-batch field contains. It is non-empty only when "new batch" was
        // chosen or when onCreate prefilled an unmatched batch name.
        returnIntent.putExtra("newBatchName", inputNewBatchName.getText().toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
