package com.weltetia.notificationicon;

/**
 * Implementations receive the selection as an index, not a device object.
 */
public interface OnDeviceSelectedListener {
    /**
     * Callback to be invoked when a device is selected.
     *
     * @param device_num The selected device index
     */
    void onDeviceSelected(int device_num);
}
