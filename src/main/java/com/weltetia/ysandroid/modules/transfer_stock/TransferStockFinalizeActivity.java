/*
 * Collects a notes string and returns it to the activity that started this one. Back ends with
 * RESULT_CANCELED and an empty intent; confirm puts the text, possibly empty, under the "notes"
 * extra and ends with RESULT_OK.
 */
package com.weltetia.ysandroid.modules.transfer_stock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;

public class TransferStockFinalizeActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView btnBack;
    private EditText inputNotes;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_transfer_stock_finalize_activity);
        btnBack = findViewById(R.id.btnBack);
        inputNotes = findViewById(R.id.inputNotes);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    /**
     * Only these two buttons set a result; a system back press leaves the default RESULT_CANCELED
     * with no intent.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == btnBack.getId()) {
            Intent result = new Intent();
            setResult(android.app.Activity.RESULT_CANCELED, result);
            finish();
        }
        else if (view.getId() == btnConfirm.getId()) {
            Intent result = new Intent();
            result.putExtra("notes", inputNotes.getText().toString());
            setResult(android.app.Activity.RESULT_OK, result);
            finish();

        }
    }
}
