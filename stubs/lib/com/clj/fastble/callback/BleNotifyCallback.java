// Stand-in for FastBle's BleNotifyCallback (FastBle is not served): the result of enabling notifications on a
// characteristic, then every frame the unit notifies on it, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
