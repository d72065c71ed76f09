/*
 * Wraps a Bluetooth device with an app-level type and a numeric device code. The code is -1 while
 * it is unset. Setting a known code also sets the type.
 */
package com.weltetia.notificationicon;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {

	private final BluetoothDevice mBluetoothInfo;
	private DeviceType mDeviceType = DeviceType.NA;
	private int mDeviceCode = -1;

	/**
	 * This enum is separate from Constants.DeviceType, so the two are not interchangeable.
	 */
	public enum DeviceType {
		NA,
		POS,
		FISCAL
	};


	public DeviceInfo(BluetoothDevice bluetoothDevice) {
		mBluetoothInfo = bluetoothDevice;
		resetDevice();
	}

	public void resetDevice() {
		mDeviceType = DeviceType.NA;
		mDeviceCode = -1;
	}

	public BluetoothDevice getBluetoothInfo() {
		return mBluetoothInfo;
	}

	public boolean isFiscalDevice() {
		return mDeviceType == DeviceType.FISCAL;
	}

	public boolean isPOSDevice() {
		return mDeviceType == DeviceType.POS;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType type) {
		mDeviceType = type;
	}

	public int getDeviceCode() {
		return mDeviceCode;
	}

	/**
	 * The code is always stored. Codes other than 1 or 21 leave the current type as it is and do
	 * not reset it to NA, so call resetDevice first if a clean state is needed.
	 */
	public void setDeviceCode(int deviceCode) {
		this.mDeviceCode = deviceCode;

		switch (deviceCode) {
			case Constants.FISCAL_DEVICE_TREMOL:
				setDeviceType(DeviceType.FISCAL);
				break;

			case Constants.POS_DEVICE_STANDARD:
				setDeviceType(DeviceType.POS);
				break;

			default:
				break;
		}

	}
}
