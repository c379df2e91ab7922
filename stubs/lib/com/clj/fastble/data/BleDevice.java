// Stand-in for FastBle's BleDevice (FastBle is not served): one unit found by a scan. getDevice() gives what
// the app reads of the remote device, its advertised name and its address. It is a small type of its own, not
// android.bluetooth.BluetoothDevice: a BluetoothDevice's name comes from the phone's Bluetooth stack (null for
// a unit the stack never saw; under Robolectric settable only through Robolectric's shadow), so it could not
// carry the unit's name without a test-library dependency.
package com.clj.fastble.data;

public class BleDevice {

    private final Remote device;

    /**
     * Unlike FastBle's BleDevice, this one has no getName(), getMac() or getRssi(); callers read
     * them through getDevice().
     */
    public BleDevice(String name, String address) {
        device = new Remote(name, address);
    }

    public Remote getDevice() {
        return device;
    }

    /** The remote device as the radio sees it: advertised name and address (MAC, upper case). */
    public static final class Remote {
        private final String name;
        private final String address;

        Remote(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }
}
