/*
 * A settings screen for the document checker: the user picks which tagged document types in three
 * groups (dostavki, prodajbi, skrazpiski) are included, chooses several radio options, and enters
 * a first date. The values are stored through GlobalSettings.DocumentCheckerSettings. onCreate
 * looks up the views and collects the checkboxes into three arrays, then copies the stored values
 * into those checkboxes, the radio groups and the date field. Radio changes update int fields
 * right away, while checkbox states are read only when saving. Saving runs on the back button and
 * on every pause: it writes comma-joined tag lists and the ints back to the settings, then calls
 * GlobalSettings.SaveSettings.
 */
package com.weltetia.ysandroid.settings.module.document_checker;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;

/**
 * Serves as its own click listener for the checkboxes and header rows, and as its own change
 * listener for every radio group, so both callbacks work out the source by comparing view ids.
 */
public class DocumentCheckerSettings extends FragmentActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private ImageView btnBack;
    /**
     * Five radio groups, each mapped to one of the int fields below through onCheckedChanged.
     */
    private RadioGroup finishMode, createProtocol, orderBy, barcodeSearchType, barcode_or_katnumber_searchRG;
    /**
     * Tappable header rows that open and close the option panels in onClick; barcodeSettings is
     * only shown or hidden and gets no listener.
     */
    private LinearLayout finishModeSettings, createProtocolSettings, orderBySettings, searchTypeSetting, barcodeSettings;
    /**
     * Master checkboxes: clicking one sets every box in its group's array to the master's new
     * state.
     */
    private CheckBox chbDostavki, chbProdajbi, chbSKrazpiski;
    private CheckBox dostavki_1, dostavki_2, dostavki_3, dostavki_4, dostavki_5, dostavki_6, dostavki_7, dostavki_8, dostavki_9, dostavki_10, dostavki_11, dostavki_12, dostavki_13, dostavki_14, dostavki_15, dostavki_16, dostavki_17, dostavki_18, dostavki_19, dostavki_20, dostavki_21;
    private CheckBox prodajbi_1, prodajbi_2, prodajbi_3, prodajbi_4, prodajbi_5, prodajbi_6, prodajbi_7, prodajbi_8, prodajbi_9, prodajbi_10, prodajbi_11, prodajbi_12, prodajbi_13, prodajbi_14, prodajbi_15, prodajbi_16, prodajbi_17, prodajbi_18, prodajbi_19, prodajbi_20, prodajbi_21, prodajbi_22;
    private CheckBox skrazpiski_1, skrazpiski_2;
    /**
     * Array sizes must equal the number of individual boxes per group (21, 22, 2), because the
     * load, save and master-toggle loops walk these arrays rather than the named fields.
     */
    private CheckBox chbDostavkiArr[] = new CheckBox[21], chbProdajbiArr[] = new CheckBox[22], chbSKrazpiskiArr[] = new CheckBox[2];
    /**
     * Working copies of the radio choices; they are loaded from the settings, changed by
     * onCheckedChanged and written back in saveSettings.
     */
    private int finishModeInt, createProcolInt, orderByint, barcodeSearchTypeSetting, barcode_or_katnumber_searchSetting;
    /**
     * Holds the first-date text as loaded, then as read back from firstDate on each save.
     */
    private String date;
    private EditText firstDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before initView, or every findViewById call returns null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.document_checker_settings);

        // initView must run before loading, because loadDocumentCheckerSettings writes into the
        // views and arrays it fills in.
        initView();

        loadDocumentCheckerSettings();

    }

    /**
     * Looks up every view, fills the three checkbox arrays in index order, hides the finishMode,
     * orderBy and createProtocol groups so they start closed, and attaches this activity as a
     * listener.
     */
    private void initView() {
        btnBack = (ImageView) findViewById(R.id.options_back_button);
        chbDostavki = (CheckBox) findViewById(R.id.document_settings_dostavki);
        chbProdajbi = (CheckBox) findViewById(R.id.document_settings_prodajbi);
        chbSKrazpiski = (CheckBox) findViewById(R.id.document_settings_skrazpiski);
        firstDate = (EditText) findViewById(R.id.firstDate);
        //checkboxViews
        dostavki_1 = (CheckBox) findViewById(R.id.dostavki_1);
        // Index i of each array holds box i+1, so the load and save loops handle the boxes in
        // layout numbering order.
        chbDostavkiArr[0] = dostavki_1;
        dostavki_2 = (CheckBox) findViewById(R.id.dostavki_2);
        chbDostavkiArr[1] = dostavki_2;
        dostavki_3 = (CheckBox) findViewById(R.id.dostavki_3);
        chbDostavkiArr[2] = dostavki_3;
        dostavki_4 = (CheckBox) findViewById(R.id.dostavki_4);
        chbDostavkiArr[3] = dostavki_4;
        dostavki_5 = (CheckBox) findViewById(R.id.dostavki_5);
        chbDostavkiArr[4] = dostavki_5;
        dostavki_6 = (CheckBox) findViewById(R.id.dostavki_6);
        chbDostavkiArr[5] = dostavki_6;
        dostavki_7 = (CheckBox) findViewById(R.id.dostavki_7);
        chbDostavkiArr[6] = dostavki_7;
        dostavki_8 = (CheckBox) findViewById(R.id.dostavki_8);
        chbDostavkiArr[7] = dostavki_8;
        dostavki_9 = (CheckBox) findViewById(R.id.dostavki_9);
        chbDostavkiArr[8] = dostavki_9;
        dostavki_10 = (CheckBox) findViewById(R.id.dostavki_10);
        chbDostavkiArr[9] = dostavki_10;
        dostavki_11 = (CheckBox) findViewById(R.id.dostavki_11);
        chbDostavkiArr[10] = dostavki_11;
        dostavki_12 = (CheckBox) findViewById(R.id.dostavki_12);
        chbDostavkiArr[11] = dostavki_12;
        dostavki_13 = (CheckBox) findViewById(R.id.dostavki_13);
        chbDostavkiArr[12] = dostavki_13;
        dostavki_14 = (CheckBox) findViewById(R.id.dostavki_14);
        chbDostavkiArr[13] = dostavki_14;
        dostavki_15 = (CheckBox) findViewById(R.id.dostavki_15);
        chbDostavkiArr[14] = dostavki_15;
        dostavki_16 = (CheckBox) findViewById(R.id.dostavki_16);
        chbDostavkiArr[15] = dostavki_16;
        dostavki_17 = (CheckBox) findViewById(R.id.dostavki_17);
        chbDostavkiArr[16] = dostavki_17;
        dostavki_18 = (CheckBox) findViewById(R.id.dostavki_18);
        chbDostavkiArr[17] = dostavki_18;
        dostavki_19 = (CheckBox) findViewById(R.id.dostavki_19);
        chbDostavkiArr[18] = dostavki_19;
        dostavki_20 = (CheckBox) findViewById(R.id.dostavki_20);
        chbDostavkiArr[19] = dostavki_20;
        dostavki_21 = (CheckBox) findViewById(R.id.dostavki_21);
        chbDostavkiArr[20] = dostavki_21;
        prodajbi_1 = (CheckBox) findViewById(R.id.prodajbi_1);
        chbProdajbiArr[0] = prodajbi_1;
        prodajbi_2 = (CheckBox) findViewById(R.id.prodajbi_2);
        chbProdajbiArr[1] = prodajbi_2;
        prodajbi_3 = (CheckBox) findViewById(R.id.prodajbi_3);
        chbProdajbiArr[2] = prodajbi_3;
        prodajbi_4 = (CheckBox) findViewById(R.id.prodajbi_4);
        chbProdajbiArr[3] = prodajbi_4;
        prodajbi_5 = (CheckBox) findViewById(R.id.prodajbi_5);
        chbProdajbiArr[4] = prodajbi_5;
        prodajbi_6 = (CheckBox) findViewById(R.id.prodajbi_6);
        chbProdajbiArr[5] = prodajbi_6;
        prodajbi_7 = (CheckBox) findViewById(R.id.prodajbi_7);
        chbProdajbiArr[6] = prodajbi_7;
        prodajbi_8 = (CheckBox) findViewById(R.id.prodajbi_8);
        chbProdajbiArr[7] = prodajbi_8;
        prodajbi_9 = (CheckBox) findViewById(R.id.prodajbi_9);
        chbProdajbiArr[8] = prodajbi_9;
        prodajbi_10 = (CheckBox) findViewById(R.id.prodajbi_10);
        chbProdajbiArr[9] = prodajbi_10;
        prodajbi_11 = (CheckBox) findViewById(R.id.prodajbi_11);
        chbProdajbiArr[10] = prodajbi_11;
        prodajbi_12 = (CheckBox) findViewById(R.id.prodajbi_12);
        chbProdajbiArr[11] = prodajbi_12;
        prodajbi_13 = (CheckBox) findViewById(R.id.prodajbi_13);
        chbProdajbiArr[12] = prodajbi_13;
        prodajbi_14 = (CheckBox) findViewById(R.id.prodajbi_14);
        chbProdajbiArr[13] = prodajbi_14;
        prodajbi_15 = (CheckBox) findViewById(R.id.prodajbi_15);
        chbProdajbiArr[14] = prodajbi_15;
        prodajbi_16 = (CheckBox) findViewById(R.id.prodajbi_16);
        chbProdajbiArr[15] = prodajbi_16;
        prodajbi_17 = (CheckBox) findViewById(R.id.prodajbi_17);
        chbProdajbiArr[16] = prodajbi_17;
        prodajbi_18 = (CheckBox) findViewById(R.id.prodajbi_18);
        chbProdajbiArr[17] = prodajbi_18;
        prodajbi_19 = (CheckBox) findViewById(R.id.prodajbi_19);
        chbProdajbiArr[18] = prodajbi_19;
        prodajbi_20 = (CheckBox) findViewById(R.id.prodajbi_20);
        chbProdajbiArr[19] = prodajbi_20;
        prodajbi_21 = (CheckBox) findViewById(R.id.prodajbi_21);
        chbProdajbiArr[20] = prodajbi_21;
        prodajbi_22 = (CheckBox) findViewById(R.id.prodajbi_22);
        chbProdajbiArr[21] = prodajbi_22;
        skrazpiski_1 = (CheckBox) findViewById(R.id.skrazpiski_1);
        chbSKrazpiskiArr[0] = skrazpiski_1;
        skrazpiski_2 = (CheckBox) findViewById(R.id.skrazpiski_2);
        chbSKrazpiskiArr[1] = skrazpiski_2;
        // Radio listeners are attached here, before loading, so the check() calls in
        // loadDocumentCheckerSettings reach onCheckedChanged whenever they change the selection.
        finishMode = (RadioGroup) findViewById(R.id.typeFinishDoc);
        finishMode.setOnCheckedChangeListener(this);
        finishMode.setVisibility(View.GONE);
        finishModeSettings = (LinearLayout) findViewById(R.id.typeFinishDocSettings);
        finishModeSettings.setOnClickListener(this);
        orderBy = (RadioGroup) findViewById(R.id.orderBy);
        orderBy.setVisibility(View.GONE);
        orderBy.setOnCheckedChangeListener(this);
        orderBySettings = (LinearLayout) findViewById(R.id.orderBySettings);
        orderBySettings.setOnClickListener(this);
        searchTypeSetting = (LinearLayout) findViewById(R.id.searchType_button);
        searchTypeSetting.setOnClickListener(this);
        createProtocol = (RadioGroup) findViewById(R.id.creatAdditionalDoc);
        createProtocol.setOnCheckedChangeListener(this);
        createProtocol.setVisibility(View.GONE);
        createProtocolSettings = (LinearLayout) findViewById(R.id.creatAdditionalDocSettings);
        createProtocolSettings.setOnClickListener(this);
        barcodeSearchType = (RadioGroup) findViewById(R.id.barcodeSearchType);
        barcodeSearchType.setOnCheckedChangeListener(this);
        barcodeSettings = (LinearLayout) findViewById(R.id.barcodeSettings);
        barcode_or_katnumber_searchRG = (RadioGroup) findViewById(R.id.search_input_type);
        barcode_or_katnumber_searchRG.setOnCheckedChangeListener(this);


        // Clicks on the individual boxes lead to no branch in onClick; the box state is read later
        // by saveSettings.
        btnBack.setOnClickListener(this);
        chbDostavki.setOnClickListener(this);
        chbProdajbi.setOnClickListener(this);
        chbSKrazpiski.setOnClickListener(this);

        dostavki_1.setOnClickListener(this);
        dostavki_2.setOnClickListener(this);
        dostavki_3.setOnClickListener(this);
        dostavki_4.setOnClickListener(this);
        dostavki_5.setOnClickListener(this);
        dostavki_6.setOnClickListener(this);
        dostavki_7.setOnClickListener(this);
        dostavki_8.setOnClickListener(this);
        dostavki_9.setOnClickListener(this);
        dostavki_10.setOnClickListener(this);
        dostavki_11.setOnClickListener(this);
        dostavki_12.setOnClickListener(this);
        dostavki_13.setOnClickListener(this);
        dostavki_14.setOnClickListener(this);
        dostavki_15.setOnClickListener(this);
        dostavki_16.setOnClickListener(this);
        dostavki_17.setOnClickListener(this);
        dostavki_18.setOnClickListener(this);
        dostavki_19.setOnClickListener(this);
        dostavki_20.setOnClickListener(this);
        dostavki_21.setOnClickListener(this);

        prodajbi_1.setOnClickListener(this);
        prodajbi_2.setOnClickListener(this);
        prodajbi_3.setOnClickListener(this);
        prodajbi_4.setOnClickListener(this);
        prodajbi_5.setOnClickListener(this);
        prodajbi_6.setOnClickListener(this);
        prodajbi_7.setOnClickListener(this);
        prodajbi_9.setOnClickListener(this);
        prodajbi_10.setOnClickListener(this);
        prodajbi_11.setOnClickListener(this);
        prodajbi_13.setOnClickListener(this);
        prodajbi_14.setOnClickListener(this);
        prodajbi_15.setOnClickListener(this);
        prodajbi_16.setOnClickListener(this);
        prodajbi_17.setOnClickListener(this);
        prodajbi_18.setOnClickListener(this);
        prodajbi_19.setOnClickListener(this);
        prodajbi_20.setOnClickListener(this);
        prodajbi_21.setOnClickListener(this);
        prodajbi_22.setOnClickListener(this);

        skrazpiski_1.setOnClickListener(this);
        skrazpiski_2.setOnClickListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Picks the int field by group id, then the code by button id; a button id not listed in a
        // branch leaves its field unchanged.
        if (group.getId() == finishMode.getId()) {
            if (checkedId == R.id.fullDocCheck) {
                // 1 is the full-document finish mode and 0 the other one;
                // loadDocumentCheckerSettings maps every stored value except 1 back to
                // NotFucllCheck.
                finishModeInt = 1;
            } else if (checkedId == R.id.NotFucllCheck) {
                finishModeInt = 0;
            }
        } else if (group.getId() == orderBy.getId()) {
            if (checkedId == R.id.orderByName) {
                // Order codes 0, 1 and 2 are the inverse of getorderByRadioId, so changing one
                // mapping needs the same change in the other.
                orderByint = 0;
            } else if (checkedId == R.id.orderByLocation) {
                orderByint = 1;
            } else if (checkedId == R.id.orderByBarcode) {
                orderByint = 2;
            }
        } else if (group.getId() == createProtocol.getId()) {
            if (checkedId == R.id.dontCreatProtocol) {
                // 0 means do not create, 1 means ask whether to create (as the finish screen reads it).
                createProcolInt = 0;
            } else if (checkedId == R.id.creatProtocol) {
                createProcolInt = 1;
            }
        } else if (group.getId() == barcodeSearchType.getId()) {
            if (checkedId == R.id.isStandart) {

                // When loading, 0 selects isStandart and any other stored value selects
                // isTerminal.
                barcodeSearchTypeSetting = 0;
            } else if (checkedId == R.id.isTerminal) {
                barcodeSearchTypeSetting = 1;
            }
        } else if (group.getId() == barcode_or_katnumber_searchRG.getId()) {
            if (checkedId == R.id.barcodeSearch) {
                // When loading, 0 selects barcodeSearch and any other stored value selects
                // katNumberSearch.
                barcode_or_katnumber_searchSetting = 0;
            } else if (checkedId == R.id.katNumberSearch) {
                barcode_or_katnumber_searchSetting = 1;
            }
        }
    }

    /**
     * Copies the stored settings into the fields and views. Each radio value picks a button, with
     * a fallback button for unexpected values. Each comma-separated tag list ticks every box whose
     * tag equals one of its entries.
     */
    private void loadDocumentCheckerSettings() {
        String DOSTAVKI = GlobalSettings.DocumentCheckerSettings.getDOSTAVKI();
        String PRODAJBI = GlobalSettings.DocumentCheckerSettings.getPRODAJBI();
        String SKRAZPISKA = GlobalSettings.DocumentCheckerSettings.getSKRAZPISKA();
        // The int fields are set before the check() calls below, so a listener firing during
        // check() writes a code for the same choice.
        finishModeInt = GlobalSettings.DocumentCheckerSettings.getFinishMode();
        date = GlobalSettings.DocumentCheckerSettings.getFirstDate();
        firstDate.setText(date);
        createProcolInt = GlobalSettings.DocumentCheckerSettings.getCreateProtocol();
        orderByint = GlobalSettings.DocumentCheckerSettings.getOrderBy();
        barcodeSearchTypeSetting = GlobalSettings.DocumentCheckerSettings.getBarcodeSearchType();
        barcode_or_katnumber_searchSetting = GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search();
        // Example: a stored finish mode of 0 or 2 selects NotFucllCheck, and only exactly 1
        // selects fullDocCheck.
        finishMode.check(finishModeInt == 1 ? R.id.fullDocCheck : R.id.NotFucllCheck);

        createProtocol.check(createProcolInt == 1 ? R.id.creatProtocol : R.id.dontCreatProtocol);
        orderBy.check(getorderByRadioId(orderByint));
        barcodeSearchType.check(barcodeSearchTypeSetting == 0 ? R.id.isStandart : R.id.isTerminal);
        barcode_or_katnumber_searchRG.check(barcode_or_katnumber_searchSetting == 0 ? R.id.barcodeSearch : R.id.katNumberSearch);
        String arrDostavki[];
        String arrProdajbi[];
        String arrSkrazpiski[];
        // split gives one entry per comma-separated tag; for the stored list "a,b" each array box
        // is compared against "a" and then "b".
        arrDostavki = DOSTAVKI.split(",");
        arrProdajbi = PRODAJBI.split(",");
        arrSkrazpiski = SKRAZPISKA.split(",");
        // Nested loop: each saved entry is compared with the String tag of every box, so the work
        // grows with entries × boxes, about 21 × 21 here at most.
        for (int i = 0; i < arrDostavki.length; i++) {
            for (int j = 0; j < chbDostavkiArr.length; j++) {
                CheckBox cb = chbDostavkiArr[j];
                String s = (String) cb.getTag();
                if (arrDostavki[i].equals(s)) {
                    // Boxes are only ever ticked here, never unticked, so the ticks from the
                    // layout stay on any box whose tag is not in the saved list.
                    cb.setChecked(true);
                }
            }
        }
        // Ticks the master box when the number of saved entries equals the number of boxes; it
        // counts entries and does not check that each one matched a box.
        if (arrDostavki.length == chbDostavkiArr.length) {
            chbDostavki.setChecked(true);
        }
        for (int i = 0; i < arrProdajbi.length; i++) {
            for (int j = 0; j < chbProdajbiArr.length; j++) {
                CheckBox cb = chbProdajbiArr[j];
                String s = (String) cb.getTag();
                if (arrProdajbi[i].equals(s)) {
                    cb.setChecked(true);
                }
            }
        }
        // the saved list always carries the extra "350" entry
        if (arrProdajbi.length == chbProdajbiArr.length + 1) {
            chbProdajbi.setChecked(true);
        }
        for (int i = 0; i < arrSkrazpiski.length; i++) {
            for (int j = 0; j < chbSKrazpiskiArr.length; j++) {
                CheckBox cb = chbSKrazpiskiArr[j];
                String s = (String) cb.getTag();
                if (arrSkrazpiski[i].equals(s)) {
                    cb.setChecked(true);
                }
            }
        }
        if (arrSkrazpiski.length == chbSKrazpiskiArr.length) {
            chbSKrazpiski.setChecked(true);
        }


    }

    /**
     * Builds each group's list by adding "tag," for every checked box in array order, then drops
     * the last character to remove the trailing comma. Example: if the checked boxes carry tags a
     * and c, the result is "a,c". With nothing checked the string stays empty and the trim is
     * skipped.
     */
    private void saveSettings() {
        String DOSTAVKI = "";
        String PRODAJBI = "";
        String SKRAZPISKA = "";

        for (int i = 0; i < chbDostavkiArr.length; i++) {
            CheckBox checkBox = chbDostavkiArr[i];
            if (checkBox.isChecked()) {
                // getTag() is joined in as its string form, and loadDocumentCheckerSettings casts
                // the tag to String when comparing, so tags should be plain strings for a save and
                // reload to restore the same boxes.
                DOSTAVKI = DOSTAVKI + checkBox.getTag() + ",";
            }
        }
        for (int i = 0; i < chbProdajbiArr.length; i++) {
            CheckBox checkBox = chbProdajbiArr[i];
            if (checkBox.isChecked()) {
                PRODAJBI = PRODAJBI + checkBox.getTag() + ",";
            }
        }
        // document type 350 is always included
        PRODAJBI += "350" + ",";
        for (int i = 0; i < chbSKrazpiskiArr.length; i++) {
            CheckBox checkBox = chbSKrazpiskiArr[i];
            if (checkBox.isChecked()) {
                SKRAZPISKA = SKRAZPISKA + checkBox.getTag() + ",";
            }
        }


        if (DOSTAVKI.length() > 0) {
            DOSTAVKI = DOSTAVKI.substring(0, DOSTAVKI.length() - 1);
        }
        // Because "350," is always added above, PRODAJBI is never empty here, so this trim always
        // runs.
        if (PRODAJBI.length() > 0) {
            PRODAJBI = PRODAJBI.substring(0, PRODAJBI.length() - 1);
        }
        if (SKRAZPISKA.length() > 0) {
            SKRAZPISKA = SKRAZPISKA.substring(0, SKRAZPISKA.length() - 1);
        }
        // Each value is stored in the DocumentCheckerSettings fields first, and the later
        // SaveSettings call is what receives them all together.
        GlobalSettings.DocumentCheckerSettings.setDOSTAVKI(DOSTAVKI);
        GlobalSettings.DocumentCheckerSettings.setPRODAJBI(PRODAJBI);
        GlobalSettings.DocumentCheckerSettings.setSKRAZPISKA(SKRAZPISKA);
        GlobalSettings.DocumentCheckerSettings.setFinishMode(finishModeInt);
        GlobalSettings.DocumentCheckerSettings.setCreateProtocol(createProcolInt);
        GlobalSettings.DocumentCheckerSettings.setOrderBy(orderByint);
        GlobalSettings.DocumentCheckerSettings.setBarcodeSearchType(barcodeSearchTypeSetting);
        GlobalSettings.DocumentCheckerSettings.setBarcode_or_katnumber_search(barcode_or_katnumber_searchSetting);
        // The date is taken exactly as typed, with no parsing or format check.
        date = firstDate.getText().toString();
        GlobalSettings.DocumentCheckerSettings.setFirstDate(date);
        // Runs last so it sees every value set above.
        GlobalSettings.SaveSettings(this);
    }

    /**
     * Handles the back button, the three master checkboxes and the four header rows; any other
     * clicked view, including the individual boxes, matches no branch.
     */
    @Override
    public void onClick(View v) {
        // Looks up these two masters again on every click; they get the same ids as in initView,
        // so the id comparisons below give the same result.
        chbProdajbi = (CheckBox) findViewById(R.id.document_settings_prodajbi);
        chbSKrazpiski = (CheckBox) findViewById(R.id.document_settings_skrazpiski);

        if (btnBack.getId() == v.getId()) {
            // If saving throws, finish() is skipped and the message goes to an error dialog, so
            // the screen stays open with its current choices.
            try {
                saveSettings();
                finish();
            } catch (Exception e) {
                CustomDialogs.showErrorMessage(this, e.getMessage());
            }
        } else if (v.getId() == chbDostavki.getId()) {
            // isChecked() already shows the state after the click, so the whole group follows the
            // master's new state.
            if (chbDostavki.isChecked()) {
                for (int i = 0; i < chbDostavkiArr.length; i++) {
                    chbDostavkiArr[i].setChecked(true);
                }
            } else {
                for (int i = 0; i < chbDostavkiArr.length; i++) {
                    chbDostavkiArr[i].setChecked(false);
                }
            }

        } else if (v.getId() == chbProdajbi.getId()) {
            if (chbProdajbi.isChecked()) {
                for (int i = 0; i < chbProdajbiArr.length; i++) {
                    chbProdajbiArr[i].setChecked(true);
                }
            } else {
                for (int i = 0; i < chbProdajbiArr.length; i++) {
                    chbProdajbiArr[i].setChecked(false);
                }
            }

        } else if (v.getId() == chbSKrazpiski.getId()) {
            if (chbSKrazpiski.isChecked()) {
                for (int i = 0; i < chbSKrazpiskiArr.length; i++) {
                    chbSKrazpiskiArr[i].setChecked(true);
                }
            } else {
                for (int i = 0; i < chbSKrazpiskiArr.length; i++) {
                    chbSKrazpiskiArr[i].setChecked(false);
                }
            }

        } else if (v.getId() == orderBySettings.getId()) {
            // Header rows work as an accordion: opening one panel hides the other three, and
            // tapping an open panel's header closes it.
            if (orderBy.getVisibility() == View.GONE) {
                orderBy.setVisibility(View.VISIBLE);
                finishMode.setVisibility(View.GONE);
                createProtocol.setVisibility(View.GONE);
                barcodeSettings.setVisibility(View.GONE);
                finishMode.setVisibility(View.GONE);
            } else {
                orderBy.setVisibility(View.GONE);
            }
        } else if (v.getId() == finishModeSettings.getId()) {
            if (finishMode.getVisibility() == View.GONE) {
                finishMode.setVisibility(View.VISIBLE);
                createProtocol.setVisibility(View.GONE);
                barcodeSettings.setVisibility(View.GONE);
                orderBy.setVisibility(View.GONE);
            } else {
                finishMode.setVisibility(View.GONE);
            }
        } else if (v.getId() == createProtocolSettings.getId()) {
            if (createProtocol.getVisibility() == View.GONE) {
                createProtocol.setVisibility(View.VISIBLE);
                barcodeSettings.setVisibility(View.GONE);
                finishMode.setVisibility(View.GONE);
                orderBy.setVisibility(View.GONE);
            } else {
                createProtocol.setVisibility(View.GONE);
            }
        } else if (v.getId() == searchTypeSetting.getId()) {
            // The search-type header toggles the barcodeSettings container, not the
            // barcodeSearchType radio group itself.
            if (barcodeSettings.getVisibility() == View.GONE) {
                barcodeSettings.setVisibility(View.VISIBLE);
                finishMode.setVisibility(View.GONE);
                createProtocol.setVisibility(View.GONE);
                orderBy.setVisibility(View.GONE);
            } else {
                barcodeSettings.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves on every pause, so choices are written whenever the screen loses focus, not only on
     * back. After the back button the save runs twice, once in onClick and again here as finish()
     * pauses the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    /**
     * Turns a stored order code into its radio button id, the reverse of the orderBy branch in
     * onCheckedChanged: 1 gives location, 2 gives barcode, and 0 or any other value (for example
     * 5) gives name.
     */
    private int getorderByRadioId(int orderByint2) {
        if (orderByint2 == 1) {
            return R.id.orderByLocation;
        } else if (orderByint2 == 2) {
            return R.id.orderByBarcode;
        }

        return R.id.orderByName;
    }

}
