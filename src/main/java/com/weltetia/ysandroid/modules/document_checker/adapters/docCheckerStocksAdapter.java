/*
 * Shows the stock lines of a document with name, barcode, catalog number, location, and the
 * document, in-store and checked quantities. The isDocInfo flag picks the mode. In doc-info mode
 * fully checked rows are collapsed and taps go to Document_checker_doc_info. Otherwise unchecked
 * rows are collapsed and taps go to Document_checker_checked_items_finish. An info icon opens a
 * dialog that lists all barcodes and colours the three quantity lines. checkStockExists looks up a
 * stock by id in the same list.
 */
package com.weltetia.ysandroid.modules.document_checker.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.document_checker.Document_checker_checked_items_finish;
import com.weltetia.ysandroid.modules.document_checker.Document_checker_doc_info;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class docCheckerStocksAdapter extends ArrayAdapter<stocks_item> {
    private final Context context;
    private final ArrayList<stocks_item> stocksList;
    private final Integer resouce;
    private final Boolean isDocInfo;
    public Boolean isFinished = false;

    public docCheckerStocksAdapter(Context context, int resouce, ArrayList<stocks_item> list, boolean isDocInfo) {
        super(context, resouce, list);
        this.resouce = resouce;
        this.context = context;
        stocksList = list;
        this.isDocInfo = isDocInfo;

    }

    /**
     * in this method we can design our list and manipulate the data in every row
     */
    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {
        final stocks_item Item = stocksList.get(position);

        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resouce, null);

        //hide fully checked rows in doc info, and unchecked rows otherwise
        if (Item.getStock_quantity() == Item.getStock_checked_quantity() && isDocInfo) {
            // Besides GONE, the layout params are shrunk to 1×1 so the collapsed row takes almost
            // no space in the list.
            v.setVisibility(View.GONE);
            v.setLayoutParams(new RecyclerView.LayoutParams(1, 1));
        } else if (Item.getStock_checked_quantity() == 0d && !isDocInfo) {
            v.setVisibility(View.GONE);
            v.setLayoutParams(new RecyclerView.LayoutParams(1, 1));
        }


        //get view reference for each component on design
        LinearLayout additionalInfoForm = (LinearLayout) v.findViewById(R.id.additionalInfoForm);
        LinearLayout nameForm = (LinearLayout) v.findViewById(R.id.nameForm);
        LinearLayout checkQlayout = (LinearLayout) v.findViewById(R.id.checkQlayout);

        TextView name = (TextView) v.findViewById(R.id.text1);
        TextView quantity = (TextView) v.findViewById(R.id.text2);
        TextView checkedQ = (TextView) v.findViewById(R.id.checkedQValue);
        TextView barcode = (TextView) v.findViewById(R.id.BarcodeValue);
        TextView location = (TextView) v.findViewById(R.id.locationValue);
        TextView katNumber = (TextView) v.findViewById(R.id.catNumber);
        TextView quantityInStore = (TextView) v.findViewById(R.id.quantityInStore);
        ImageView moreInfo = (ImageView) v.findViewById(R.id.moreInfo);


        // Taps on the extra-info area are forwarded to nameForm's listener, so both areas behave
        // the same.
        additionalInfoForm.setOnClickListener(view -> nameForm.callOnClick());


        // The row position and a fixed quantity of 1 are passed to the static form of the screen
        // that matches the mode.
        nameForm.setOnClickListener(view -> {
            if (isDocInfo) {
                Document_checker_doc_info.showItemClickForm(position, Item.getStock_name(), 1d);
            } else {
                Document_checker_checked_items_finish.showItemClickForm(position, Item.getStock_name(), 1d);
            }
        });


        moreInfo.setOnClickListener(view -> {
            try {
                // Any exception thrown while reading the barcodes or building the dialog is caught
                // below, and then no dialog appears.
                String extraBarcodes = "\nГлавен Баркод : " + Item.getMain_barcode();
                for (int i = 0; i < Item.getBarcodes_list().length(); i++) {
                    extraBarcodes += "\nБаркод  : " +
                            Item.getBarcodes_list().getString(i);
                }

                extraBarcodes += "\n\n";


                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                // "0.####" keeps up to four decimals and drops trailing zeros: 2.5 gives "2.5" and
                // 3.0 gives "3".
                DecimalFormat formatter = new DecimalFormat("0.####");


                SpannableString style = new SpannableString(formatter.format(Item.getStock_quantity()) + " - к-во по документ" +
                        "\n" + formatter.format(Item.getStock_checked_quantity()) + " - проверено количество" +
                        "\n" + formatter.format(Item.getStock_quantity_in_store()) + " - к-во в склада\n" +
                        extraBarcodes +
                        "Каталожен номер : " + Item.getStock_katNumber() +
                        "\n\nМестоположение : " + Item.getStock_location() +
                        "\n\nАдрес : " + Item.getStock_address() + "\n");


                // Colour ranges are found by re-formatting each line's text and adding 1 for each
                // "\n". For example, a quantity of 3 gives "3 - к-во по документ" of length 20, so
                // colorEnd1 is 20 and colorStart2 is 21. These texts must stay identical to the
                // ones built above or the colours will shift.
                int colorStart1 = 0;
                int colorEnd1 = (formatter.format(Item.getStock_quantity()) + " - к-во по документ").length();
                int colorStart2 = (formatter.format(Item.getStock_quantity()) + " - к-во по документ").length() + 1;
                int colorEnd2 = (formatter.format(Item.getStock_quantity()) + " - к-во по документ").length() + 1 + (formatter.format(Item.getStock_checked_quantity()) + " - проверено количество").length();
                int colorStart3 = (formatter.format(Item.getStock_quantity()) + " - к-во по документ").length() + 1 + (formatter.format(Item.getStock_checked_quantity()) + " - проверено количество").length() + 1;
                int colorEnd3 = (formatter.format(Item.getStock_quantity()) + " - к-во по документ").length() + 1 + (formatter.format(Item.getStock_checked_quantity()) + " - проверено количество").length() + 1 + (formatter.format(Item.getStock_quantity_in_store()) + " - к-во в склада").length();


                // The document quantity, checked quantity and in-store quantity lines get the
                // ys_ok, new_accent_color and new_border_color colours, in that order.
                style.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.ys_ok)), colorStart1, colorEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.new_accent_color)), colorStart2, colorEnd2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.new_border_color)), colorStart3, colorEnd3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);



                alert.setTitle(Item.getStock_name());
                alert.setMessage(style);
                alert.setPositiveButton(R.string.OK, (dialog, which) -> {

                });
                alert.show();


            } catch (Exception e) {
                // The exception is swallowed without logging, so a failure here leaves the tap
                // with no visible effect.
                e.getMessage();
            }
        });

        String namev;
        String barcodev;
        String katNumberv;
        String locationv;
        // Row quantities use up to three decimals (2.5 shows "2.5 бр."), while the dialog above
        // allows four.
        DecimalFormat formatter = new DecimalFormat("#.###");
        try {

            namev = Item.getStock_name();
            barcodev = Item.getMain_barcode();
            katNumberv = Item.getStock_katNumber();
            locationv = Item.getStock_location();

            quantity.setText(formatter.format(Item.getStock_quantity()) + " бр.");
            quantityInStore.setText(formatter.format(Item.getStock_quantity_in_store()) + " бр.");
            checkedQ.setText(formatter.format(Item.getStock_checked_quantity()) + " бр.");

            // The checked-quantity block is hidden only when exactly zero has been checked.
            if (Item.getStock_checked_quantity() == 0d) {
                checkQlayout.setVisibility(View.GONE);
            }


            name.setText(namev);
            barcode.setText(barcodev);
            katNumber.setText(katNumberv);
            katNumber.setText(katNumberv);
            // If any getter or setter above throws, the fields not yet set keep their layout
            // defaults and nothing is reported.
            location.setText(locationv);
        } catch (Exception e) {

        }


        return v;
    }

    /**
     * Linear scan by stock id that stops at the first match; it returns false when the list is
     * empty.
     */
    public boolean checkStockExists(long stockID) {
        boolean res = false;
        for (int index = 0; index < stocksList.size(); index++) {
            if (stocksList.get(index).getStock_id() == stockID) {
                res = true;
                break;
            }
        }
        return res;
    }
}
