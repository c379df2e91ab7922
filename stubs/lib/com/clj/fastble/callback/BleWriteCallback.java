// Stand-in for FastBle's BleWriteCallback (FastBle is not served): the result of one write, on the main
// thread (packet current of total, and the bytes written).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
