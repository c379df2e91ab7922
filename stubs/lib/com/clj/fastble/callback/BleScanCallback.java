// Stand-in for FastBle's BleScanCallback (FastBle is not served): what a scan reports, on the main thread.
// onScanStarted once; onScanning once per unit found; onScanFinished once, at the timeout or on cancelScan.
// Java on purpose: Kotlin callers override onScanning with both BleDevice and BleDevice?.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
