/*
 * Draws one row for each stock item of an order and shows which items still need checking,
 * depending on the mode. When isDocInfo is true the rows belong to the stock-checker screen, and
 * fully checked items are hidden. When it is false they belong to the end screen, and unchecked
 * items are hidden. Tapping a row sends the row position to the matching screen's static
 * showItemClickForm. The info icon opens a dialog with colored quantity lines, barcodes, catalogue
 * number, location and address. checkStockExists lets callers test by stock id whether an item is
 * already in the list.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.weltetia.ysandroid.modules.client_order_finisher.client_order_finisher_end;
import com.weltetia.ysandroid.modules.client_order_finisher.client_order_finisher_stock_checker;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Holds the caller's list itself, so the positions used in getView and sent to the screens are
 * indexes into that list.
 */
public class clientOrderStocksAdapter extends ArrayAdapter<stocks_item> {

        private final Integer resouce;
        private final Context context;
        private final ArrayList<stocks_item> stocksList;
        private final Boolean isDocInfo;
        public Boolean isFinished = false;

        public clientOrderStocksAdapter(Context context, int resource, ArrayList<stocks_item> stocksList, boolean isDocInfo) {
            super(context, resource, stocksList);
            this.resouce = resource;
            this.context = context;
            this.stocksList = stocksList;
            this.isDocInfo = isDocInfo;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                stocks_item st = stocksList.get(position);
                // 1. Create inflater
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 2. Get rowView from inflater
                View rowView = inflater.inflate(resouce, null);


                // In checker mode, an item whose checked quantity equals its document quantity
                // needs no more work, so its row is hidden. Both values being 5, for example,
                // hides the row.
                if (st.getStock_quantity() == st.getStock_checked_quantity() && isDocInfo) {
                    rowView.setVisibility(View.GONE);
                    // Together with GONE, shrinks the row to 1×1 pixel so that it takes up almost
                    // no space in the list.
                    rowView.setLayoutParams(new RecyclerView.LayoutParams(1, 1));
                }
                else if(st.getStock_checked_quantity() == 0 && !isDocInfo)
                {
                    rowView.setVisibility(View.GONE);
                    rowView.setLayoutParams(new RecyclerView.LayoutParams(1, 1));
                }

                final LinearLayout infoForm = rowView.findViewById(R.id.additionalInfoForm);
                final LinearLayout nameForm = rowView.findViewById(R.id.nameForm);
                final LinearLayout checkQtyLayout = rowView.findViewById(R.id.checkQlayout);

                final TextView txt_name = (TextView) rowView.findViewById(R.id.text1);
                final TextView txt_quantity = (TextView) rowView.findViewById(R.id.text2);
                final TextView check_quantity = (TextView) rowView.findViewById(R.id.checkedQValue);
                final TextView barcode = (TextView) rowView.findViewById(R.id.BarcodeValue);
                final TextView location = (TextView) rowView.findViewById(R.id.locationValue);
                final TextView katNumLabel = (TextView) rowView.findViewById(R.id.catNumber);
                final TextView quantityInStore = (TextView) rowView.findViewById(R.id.quantityInStore);

                final ImageView moreInfo = rowView.findViewById(R.id.moreInfo);


                // Tapping the extra-info area acts as a tap on the name area, so both areas open
                // the same form.
                infoForm.setOnClickListener(v -> nameForm.callOnClick());
                nameForm.setOnClickListener(v -> {
                    // Sends the row position, the item name and a quantity of 1 to the screen that
                    // matches the mode.
                    if (isDocInfo)
                        client_order_finisher_stock_checker.showItemClickForm(position,st.getStock_name(),1d);
                    else
                        client_order_finisher_end.showItemClickForm(position,st.getStock_name(),1d);
                });

                moreInfo.setOnClickListener(v -> {
                        try {
                            String additionalBarcodesList = "\nГлавен Баркод : " + st.getMain_barcode();
                            // Adds one line for each extra barcode after the main barcode.
                            for (int i = 0; i < st.getBarcodes_list().length(); i++)
                                additionalBarcodesList += "\nБаркод  : " + st.getBarcodes_list().getString(i);

                            additionalBarcodesList += "\n\n";


                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // Shows up to four fraction digits and drops trailing zeros, for
                            // example 2.5 as "2.5" and 3.0 as "3".
                            DecimalFormat formatter = new DecimalFormat("0.####");

                            final SpannableString s =
                                    new SpannableString(formatter.format(st.getStock_quantity())+ " - к-во по документ\n" +
                                            formatter.format(st.getStock_checked_quantity())+ " - проверено количество\n"+
                                            formatter.format(st.getStock_quantity_in_store())+ " - к-во в склада\n"+
                                            additionalBarcodesList +

                                            "Каталожен номер : " + st.getStock_katNumber() + "\n\n" +
                                            "Местоположение : " + st.getStock_location() + "\n\n" +
                                            "Адрес : " + st.getStock_address() + "\n");

                            // The offsets must track the text built above character for character.
                            // Each start skips the "\n" that ends the previous line. With a
                            // document quantity of 5, for example, "5 - к-во по документ" is 20
                            // characters, so finish is 20 and start1 is 21.
                            int start = 0;
                            int finish = formatter.format(st.getStock_quantity()).length() + " - к-во по документ".length();
                            int start1 = finish + 1;
                            int finish1 = start1 + (formatter.format(st.getStock_checked_quantity()).length() + " - проверено количество".length());
                            int start2 = finish1 + 1;
                            int finish2 = start2 + (formatter.format(st.getStock_quantity_in_store()).length() + " - к-во в склада".length());

                            // The three colors mark the document quantity, the checked quantity
                            // and the store quantity in that order. Changing the labels above
                            // without changing the lengths here would misplace the colors.
                            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.ys_ok)), start, finish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.new_accent_color)), start1, finish1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.new_border_color)), start2, finish2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            builder.setTitle(st.getStock_name());
                            builder.setMessage(s);

                            builder.setPositiveButton(R.string.OK, (dialog, which) -> {

                            });
                            builder.show();

                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                });


                try {
                    String name = st.getStock_name();
                    String bcode = st.getMain_barcode();
                    String katNum = st.getStock_katNumber();
                    String stockLocation = st.getStock_location();

                    // The row text uses up to three fraction digits, one fewer than the info
                    // dialog.
                    DecimalFormat formatter = new DecimalFormat("#.###");

                    txt_quantity.setText(formatter.format(st.getStock_quantity()) + " бр.");
                    quantityInStore.setText(formatter.format(st.getStock_quantity_in_store()) + " бр.");

                    check_quantity.setText(formatter.format(st.getStock_checked_quantity()) + " бр.");
                    // Hides the checked-quantity block until at least one unit has been checked.
                    if (st.getStock_checked_quantity() == 0){
                       checkQtyLayout.setVisibility(View.GONE);
                    }


                    txt_name.setText(name);
                    barcode.setText(bcode);
                    katNumLabel.setText(katNum);
                    katNumLabel.setText(katNum);
                    location.setText(stockLocation);

                } catch (Exception e) {

                }


                return rowView;
        }

    /**
     * Scans the list in order and stops at the first item with a matching stock id. It returns
     * false when the list is empty or has no match.
     */
    public boolean checkStockExists(long id)
        {
            boolean bRet = false;

            for(int i=0; i< stocksList.size(); i++)
            {
                if (stocksList.get(i).getStock_id() == id)
                {
                    bRet = true;
                    break;
                }
            }
            return bRet;
        }
}
