// Stand-in for FastBle's OtherException (FastBle is not served): a failure that is neither a timeout nor a
// GATT status, e.g. writing to a unit that is not connected.
package com.clj.fastble.exception;

public class OtherException extends BleException {

    public OtherException(String description) {
        super(ERROR_CODE_OTHER, description);
    }
}
