// Stand-in for FastBle's TimeoutException (FastBle is not served): the unit did not answer in time, e.g. a
// connect that got no answer within the connect timeout.
package com.clj.fastble.exception;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }
}
