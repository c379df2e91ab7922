// Stand-in for FastBle's BleManager (FastBle is not served by any registry). The app's calls, over a simulated
// radio: a scan finds the stand-in units (FakeUnits) whose advertised names pass the scan rule; connect, notify
// and write reach a unit, which answers each written frame with its reply frames (FakeUnit). Every callback
// arrives on the main looper through Handler(Looper.getMainLooper()), at the delays below, so a Robolectric test
// moves time by idling that looper. Bluetooth on/off and BLE support are the phone's: BluetoothAdapter.isEnabled()
// and the FEATURE_BLUETOOTH_LE system feature (Robolectric's shadows let a test set both).
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BleManager {

    /** The one service and characteristic a unit has; it writes and notifies on the same characteristic. */
    private static final String SERVICE = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTIC = "0000FFF6-0000-1000-8000-00805F9B34FB";

    /** Milliseconds: between units found by a scan, to connect, to enable notify, to write, between replies. */
    private static final long SCAN_STEP = 300, CONNECT_TIME = 300, NOTIFY_TIME = 100, WRITE_TIME = 20, REPLY_STEP = 50;

    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private long connectOverTime = 10000;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private Handler handler;

    /** The running scan: its message token, callback and the units reported so far; null when none runs. */
    private Object scanToken;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults;

    /** Connected units by MAC, in connection order. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    /** Bumped by disconnectAllDevice and destroy: callbacks posted before are dropped. */
    private int generation;

    private static final class Connection {
        final BleDevice device;
        final FakeUnit unit;
        final BleGattCallback gattCallback;
        BleNotifyCallback notifyCallback;

        Connection(BleDevice device, FakeUnit unit, BleGattCallback gattCallback) {
            this.device = device;
            this.unit = unit;
            this.gattCallback = gattCallback;
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** The stand-in writes no log. */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /** Not simulated: a connect that fails here has failed with its retries. */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /** Every frame the app writes is shorter than a packet, so each write is one packet. */
    public BleManager setSplitWriteNum(int num) {
        return this;
    }

    /** How long a connect waits for a unit that does not answer before onConnectFail. */
    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /** Not simulated: a connected unit always answers notify and write. */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void init(Application app) {
        context = app;
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void scan(final BleScanCallback callback) {
        if (!isBlueEnable() || scanning()) {
            handler().post(() -> callback.onScanStarted(false));
            return;
        }
        final Object token = new Object();
        final List<BleDevice> results = new ArrayList<>();
        scanToken = token;
        scanCallback = callback;
        scanResults = results;
        handler().post(() -> callback.onScanStarted(true));
        long now = SystemClock.uptimeMillis(), at = now;
        for (final FakeUnit unit : FakeUnits.inRange()) {
            if (!rule.accepts(unit.name)) continue;
            at += SCAN_STEP;
            handler().postAtTime(() -> {
                BleDevice device = new BleDevice(unit.name, unit.mac);
                results.add(device);
                callback.onScanning(device);
            }, token, at);
        }
        handler().postAtTime(() -> {
            scanToken = null;
            callback.onScanFinished(results);
        }, token, now + rule.getScanTimeOut());
    }

    /** Stops the running scan: no more units are reported, and onScanFinished comes at once instead of at the timeout. */
    public void cancelScan() {
        if (!scanning()) return;
        handler().removeCallbacksAndMessages(scanToken);
        final BleScanCallback callback = scanCallback;
        final List<BleDevice> results = scanResults;
        scanToken = null;
        handler().post(() -> callback.onScanFinished(results));
    }

    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        callback.onStartConnect();
        if (bleDevice == null) {
            post(0, () -> callback.onConnectFail(null, new OtherException("Not Found Device Exception Occurred!")));
        } else if (!isBlueEnable()) {
            post(0, () -> callback.onConnectFail(bleDevice, new OtherException("BlueTooth not enable!")));
        } else {
            final String mac = bleDevice.getDevice().getAddress();
            final FakeUnit unit = FakeUnits.inRange(mac);
            if (unit == null || FakeUnits.takeConnectFailure()) {
                post(connectOverTime, () -> callback.onConnectFail(bleDevice, new TimeoutException()));
            } else {
                post(CONNECT_TIME, () -> {
                    connections.put(mac, new Connection(bleDevice, unit, callback));
                    // This stub passes a null BluetoothGatt and status 0 here, where FastBle
                    // passes the connection's gatt.
                    callback.onConnectSuccess(bleDevice, null, 0);
                });
            }
        }
        // This stub always returns null, unlike FastBle, whose connect returns the BluetoothGatt
        // it opens.
        return null;
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        if (connection == null) {
            post(0, () -> callback.onNotifyFailure(new OtherException("This device not connect!")));
        } else if (!SERVICE.equalsIgnoreCase(uuidService) || !CHARACTERISTIC.equalsIgnoreCase(uuidNotify)) {
            post(0, () -> callback.onNotifyFailure(new OtherException("this characteristic not support notify!")));
        } else {
            // One notify callback per characteristic: the latest registration replaces the previous one.
            connection.notifyCallback = callback;
            post(NOTIFY_TIME, callback::onNotifySuccess);
        }
    }

    /**
     * Hands the frame to the unit at once; onWriteSuccess follows, then each reply frame the unit gives, in order,
     * to the notify callback registered at that moment.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        final Connection connection = connection(bleDevice);
        String failure = null;
        if (data == null) {
            failure = "data is Null!";
        } else if (connection == null) {
            failure = "This device not connect!";
        } else if (!SERVICE.equalsIgnoreCase(uuidService) || !CHARACTERISTIC.equalsIgnoreCase(uuidWrite)) {
            failure = "this characteristic not support write!";
        } else if (data.length == 0) {
            failure = "the data to be written is empty";
        } else if (FakeUnits.takeWriteFailure()) {
            failure = "gatt writeCharacteristic fail";
        }
        if (failure != null) {
            final String description = failure;
            post(0, () -> callback.onWriteFailure(new OtherException(description)));
            return;
        }
        final byte[] frame = data.clone();
        List<byte[]> replies = connection.unit.receive(frame);
        post(WRITE_TIME, () -> callback.onWriteSuccess(1, 1, frame));
        long at = WRITE_TIME;
        for (final byte[] reply : replies) {
            at += REPLY_STEP;
            post(at, () -> {
                if (connection.notifyCallback != null) connection.notifyCallback.onCharacteristicChanged(reply);
            });
        }
    }

    public boolean isConnected(String mac) {
        return mac != null && connections.containsKey(mac);
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) devices.add(connection.device);
        return devices;
    }

    /** Drops every connection at once; each connection's callback then gets onDisConnected. */
    public void disconnectAllDevice() {
        generation++;
        for (final Connection connection : connections.values()) {
            post(0, () -> connection.gattCallback.onDisConnected(true, connection.device, null, 0));
        }
        connections.clear();
    }

    /** Drops every connection and forgets the callbacks, so no onDisConnected follows. The manager stays usable. */
    public void destroy() {
        disconnectAllDevice();
        generation++;
    }

    /** FakeUnits.reset(): no scan, no connection, the default rule. */
    void reset() {
        if (scanToken != null) handler().removeCallbacksAndMessages(scanToken);
        scanToken = null;
        scanCallback = null;
        scanResults = null;
        connections.clear();
        generation++;
        rule = new BleScanRuleConfig.Builder().build();
    }

    /** A scan runs while its timeout is pending (a test's looper reset drops it too). */
    private boolean scanning() {
        return scanToken != null && handler().hasMessages(0, scanToken);
    }

    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getDevice().getAddress());
    }

    /** Runs the callback on the main looper after delay ms, unless connections were dropped in between. */
    private void post(long delay, final Runnable callback) {
        final int posted = generation;
        handler().postDelayed(() -> {
            if (posted == generation) callback.run();
        }, delay);
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }
}
