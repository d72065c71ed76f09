/*
 * Lists POS devices from the supplied list and passes the tapped row's device code to the host.
 * The host must implement OnDeviceSelectedListener, or attaching fails. onAttach stores that host
 * as mCallback before onCreateView builds the list and its click handler.
 */
package com.weltetia.notificationicon.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.weltetia.notificationicon.Adapters.DeviceItemAdapter;
import com.weltetia.notificationicon.DeviceItemData;
import com.weltetia.notificationicon.OnDeviceSelectedListener;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

public class POSDevicesFragment extends Fragment {
    private final ArrayList<DeviceItemData> posDevices;

    private OnDeviceSelectedListener mCallback;

    public POSDevicesFragment(ArrayList<DeviceItemData> posDevices) {
        // Stored as given, not copied.
        this.posDevices = posDevices;
    }

    public POSDevicesFragment() {
        // The no-argument form, used when the framework re-creates the fragment, delegates with an
        // empty list so posDevices is never null.
        this(new ArrayList<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_pos_devices, container, false);

        // Use custom ListView adapter
        DeviceItemAdapter adapter = new DeviceItemAdapter(getContext(), posDevices);

        ListView list = view.findViewById(R.id.list_pos_devices);
        list.setAdapter(adapter);

        // The cast on the lambda only selects the listener interface. The handler reads the
        // clicked row's item and forwards its code.
        list.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, itemView, position, id) -> {
            DeviceItemData itemValue = (DeviceItemData) list.getItemAtPosition(position);

            mCallback.onDeviceSelected(itemValue.getDeviceCode());
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // on the first click.
            mCallback = (OnDeviceSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnDeviceSelectedListener interface!");
        }
    }
}
