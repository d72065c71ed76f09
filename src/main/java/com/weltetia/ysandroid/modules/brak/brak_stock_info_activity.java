/*
 * Shows one stock item passed in by the caller and collects a counted quantity for it, plus a
 * batch when the item works with batches. The batch can be picked from an autocomplete field or
 * from a list that shows each batch's quantity. partida_id and the autocomplete tag both hold the
 * chosen batch id and are kept in step. OK parses and checks the quantity, then finishActivity and
 * insertInBuf return it to the caller with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package com.weltetia.ysandroid.modules.brak;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.FullNumberChecker;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

public class brak_stock_info_activity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView txtStockName;
    private TextView txtStockPrice;
    private TextView txtStockAddress;
    private TextView txtStockLocation;
    private TextView txtAddedQuantitySoFar;
    private TextView txtAddedQuantitySoFarLabel;
    private TextView txtAvailableQuantity;
    private EditText inputFoundQuantity;
    private Button btnOK;
    private Button btnCancel;
    private TransferStockInfo stockInfo;
    private AutoCompleteTextView autoCompleteBatchName;
    ArrayAdapter batchesListAdapter;
    private ListView batchesList;
    private final int mSelectedItem = -1;
    /**
     * Set only when the caller passes a positive partida_id. It is returned so the caller can tell
     * an edit from a new entry.
     */
    boolean isEditMode = false;
    int postion = 0;
    /**
     * When true, the quantity must be a whole number.
     */
    boolean countable = false;

    private Context context;

    /**
     * Id of the selected batch, or -1 for none. The list adapter compares it to each row's id to
     * highlight the selected row.
     */
    private int partida_id=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.brak_stock_details_form);

        // The "transferStockInfo" extra is dereferenced right below, so callers must pass it.
        // "postion" defaults to 0; the result returns it as "position".
        stockInfo = (TransferStockInfo) getIntent().getSerializableExtra("transferStockInfo");

        postion = getIntent().getIntExtra("postion",0);
        countable = getIntent().getBooleanExtra("countable",false);

        txtStockName = findViewById(R.id.txtStockName);
        txtStockPrice = findViewById(R.id.txtStockPrice);
        txtStockAddress = findViewById(R.id.txtStockAddress);
        txtStockLocation = findViewById(R.id.txtStockLocation);
        txtAddedQuantitySoFarLabel = findViewById(R.id.txtAddedQuantitySoFarLabel);
        txtAddedQuantitySoFar = findViewById(R.id.txtAddedQuantitySoFar);
        txtAvailableQuantity = findViewById(R.id.txtAvailableQuantity);
        inputFoundQuantity = findViewById(R.id.inputFoundQuantity);
        autoCompleteBatchName = findViewById(R.id.autoCompleteBatchName);
        batchesList = findViewById(R.id.batchesList);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.VISIBLE);
        btnOK = findViewById(R.id.btnOK);
        txtStockName.setText(stockInfo.getStockName());
        txtStockPrice.setText(String.format("%.2f %s", stockInfo.getPrice(), getResources().getString(R.string.currency)));
        txtStockAddress.setText(stockInfo.getAddress());
        txtStockLocation.setText(stockInfo.getLocation());
        txtAvailableQuantity.setText(GlobalSettings.getDecimalFormat().format(stockInfo.getFromStoreQuantity()));

        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        inputFoundQuantity.setText(GlobalSettings.getDecimalFormat().format(stockInfo.getQuantity()));
        inputFoundQuantity.setSelectAllOnFocus(true);
        inputFoundQuantity.requestFocus();

        // The tag holds the selected batch id, with 0 meaning none. It is set before the branch
        // because finishActivity and insertInBuf cast it to int for every item, including items
        // without batches.
        autoCompleteBatchName.setTag(0);
        if (stockInfo.getWorksWithBatches()) {
            autoCompleteBatchName.setVisibility(View.VISIBLE);
            batchesList.setVisibility(View.VISIBLE);
            // batchList and batchIds are parallel: entry i of each comes from the same BatchInfo.
            ArrayList<String> batchList = new ArrayList<>();
            ArrayList<Integer> batchIds = new ArrayList<>();
            for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
                batchList.add(stockInfo.getBatchInfos().get(i).getBatchName());
                batchIds.add(stockInfo.getBatchInfos().get(i).getId());
            }

            ArrayAdapter adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, batchList);

            autoCompleteBatchName.setAdapter(adapter);

            // With threshold 0, plus the focus and click handlers, the full batch list drops down
            // without any typing.
            autoCompleteBatchName.setThreshold(0);
            autoCompleteBatchName.setOnClickListener(this);
            autoCompleteBatchName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dropdown position refers to the filtered list, not the source list, so
                    // the chosen name is mapped back by indexOf to find its id. If names repeat,
                    // the first matching batch wins.
                    int index = batchList.indexOf((String) parent.getItemAtPosition(position));
                    if (index >= 0) {
                        autoCompleteBatchName.setTag(batchIds.get(index));
                        partida_id = batchIds.get(index);
                        // Redraws the list so getView highlights the newly chosen batch.
                        batchesListAdapter.notifyDataSetChanged();
                    }
                }
            });
            autoCompleteBatchName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        autoCompleteBatchName.showDropDown();
                }
            });

            // Preselection and edit mode apply only to items that work with batches. A non-batch
            // item is never marked as an edit.
            if (getIntent().getIntExtra("partida_id", -1) > 0) {
                autoCompleteBatchName.setText(getIntent().getStringExtra("partida_name"));
                autoCompleteBatchName.setTag(getIntent().getIntExtra("partida_id", 0));

                partida_id = getIntent().getIntExtra("partida_id", -1);
                isEditMode = true;
            }

            batchesListAdapter = new ArrayAdapter(this,
                    R.layout.listview_item_1_row_2_cols,
                    R.id.text1, stockInfo.getBatchInfos()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final BatchInfo batchInfo = stockInfo.getBatchInfos().get(position);

                    // super.getView fills text1 with the item's default text. Both text views are
                    // then overwritten below.
                    View view = super.getView(position, convertView, parent);
                    TextView batchNameText = (TextView) view.findViewById(R.id.text1);
                    TextView batchQuantityText = (TextView) view.findViewById(R.id.text2);

                    batchNameText.setText(batchInfo.getBatchName());
                    batchQuantityText.setText(GlobalSettings.getDecimalFormat().format(batchInfo.getQuantity()));



                    // The highlighted row also rewrites the autocomplete text and tag. This keeps
                    // the field in step with partida_id after every redraw, including the first
                    // one in edit mode.
                    if (partida_id == batchInfo.getId()) {
                        view.setBackgroundColor(context.getResources().getColor(R.color.ys_orange_very_light));


                        autoCompleteBatchName.setText(stockInfo.getBatchInfos().get(position).getBatchName());
                        autoCompleteBatchName.setTag(stockInfo.getBatchInfos().get(position).getId());
                    } else {
                        view.setBackgroundColor(Color.WHITE);
                    }
                    return view;
                }
            };


            batchesList.setAdapter(batchesListAdapter);
            batchesList.setOnItemClickListener(this);
        } else {
            autoCompleteBatchName.setVisibility(View.GONE);
            batchesList.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == autoCompleteBatchName.getId()) {
            autoCompleteBatchName.showDropDown();
        } else if (view.getId() == btnCancel.getId()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else if (view.getId() == btnOK.getId()) {
            double quantity = 0;
            try {
                String input = inputFoundQuantity.getText().toString();
                // Accepts a comma as the decimal separator, so "2,5" parses as 2.5.
                input = input.replace(',', '.');
                quantity = Double.parseDouble(input);
            } catch (Exception e) {
                InfoDialog id = new InfoDialog(this);
                id.show(getString(R.string.cap_error), getString(R.string.err_missing_quantity), () -> {});
                return;
            }

            // For a countable item, an input such as 2.5 is rejected when FullNumberChecker
            // reports it is not a whole number, while 3 goes on.
            if (countable && !FullNumberChecker.isFullNumber(new BigDecimal(quantity))) {
                InfoDialog id = new InfoDialog(this);
                id.show(getString(R.string.cap_error), "Стоката е броима, моля въведете цяло число", () -> {});

                return;
            }

            finishActivity(quantity);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == batchesList.getId()) {

            autoCompleteBatchName.setText(stockInfo.getBatchInfos().get(i).getBatchName());
            autoCompleteBatchName.setTag(stockInfo.getBatchInfos().get(i).getId());

            partida_id = stockInfo.getBatchInfos().get(i).getId();
            batchesListAdapter.notifyDataSetChanged();
        }
    }

    private void finishActivity(double quantity) {
        // A quantity of 0 is always rejected: for a batch item it fails this test and falls to the
        // else-if below. A batch is demanded only for a positive quantity with empty text and tag
        // 0. A negative quantity, or typed text that matched no batch, passes without a batch id.
        if (stockInfo.getWorksWithBatches() && Double.compare(quantity, 0) != 0) {
            if (autoCompleteBatchName.getText().toString().isEmpty() && ((int) autoCompleteBatchName.getTag()) == 0 && Double.compare(quantity, 0) > 0) {
                InfoDialog infoDialog = new InfoDialog(this);
                infoDialog.show(getString(R.string.cap_error), "Стоката работи с партидни наличности, моля изберете партидата която ревизирате.", () -> {});
                return;
            }
        } else if (Double.compare(quantity, 0) == 0) {
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.show(getString(R.string.cap_error), "Моля, въведете количество.", () -> {});
            return;
        }

        insertInBuf(quantity);

    }

    /**
     * Packs the result for the caller. partida_id comes from the tag, so it is 0 when no batch was
     * selected.
     */
    private void insertInBuf(double quantity) {

        Intent intent = new Intent();
        intent.putExtra("position", postion);
        intent.putExtra("isEditMode", isEditMode);
        intent.putExtra("transferStockInfo", stockInfo);
        intent.putExtra("foundQuantity", quantity);
        intent.putExtra("batchName", autoCompleteBatchName.getText().toString());
        intent.putExtra("partida_id", (int) autoCompleteBatchName.getTag());
        setResult(RESULT_OK, intent);
        finish();
    }


}
