package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.notificationicon.FiscalReportsData;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

/**
 * One row per fiscal report, showing the report's name. A null list (loadFiscalReports failed)
 * gives an empty list.
 */
public class FiscalReportItemAdapter extends ArrayAdapter<FiscalReportsData> {
    public FiscalReportItemAdapter(Context context, ArrayList<FiscalReportsData> fiscalReports) {
        super(context, 0, fiscalReports == null ? new ArrayList<FiscalReportsData>() : fiscalReports);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        FiscalReportsData report = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_fiscal_device, parent, false);
        }
        // Lookup view for data population
        TextView tvReportName = convertView.findViewById(R.id.item_fiscal);
        tvReportName.setText(report.getFiscalReportName());
        // Return the completed view to render on screen
        return convertView;
    }
}
