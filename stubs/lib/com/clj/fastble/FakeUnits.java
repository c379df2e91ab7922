// Part of the FastBle stand-in (FastBle is not served): the two stand-in units the simulated radio reaches, one
// EV and one TD (FakeUnit), and the test hooks over them. Nothing in the app calls this class; tests do, e.g.
// FakeUnits.reset() before each test. The units live for the process, as a real unit keeps its state between
// connections; reset() gives fresh units.
package com.clj.fastble;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FakeUnits {

    /** A clock source in milliseconds; the units' clocks run at its pace. */
    public interface Clock {
        long now();
    }

    public static final String EV_NAME = "BLE-EV-0001", EV_MAC = "02:00:00:00:E0:01";
    public static final String TD_NAME = "BLE-TD-0001", TD_MAC = "02:00:00:00:D0:01";

    private static final Clock SYSTEM = System::currentTimeMillis;

    private static Clock clock = SYSTEM;
    private static FakeUnit ev, td;
    private static boolean inRange, failConnect, failWrite;

    static {
        reset();
    }

    private FakeUnits() {
    }

    public static FakeUnit ev() {
        return ev;
    }

    public static FakeUnit td() {
        return td;
    }

    /** Out of range, a scan finds no unit and a connect gets no answer. */
    public static void setInRange(boolean reachable) {
        inRange = reachable;
    }

    /** The next connect to a unit gets no answer (onConnectFail with a timeout after the connect timeout). */
    public static void failNextConnect() {
        failConnect = true;
    }

    /** The next write fails (onWriteFailure); the unit does not get that frame. */
    public static void failNextWrite() {
        failWrite = true;
    }

    /** Sets the clock source the units run on (null: System.currentTimeMillis). Their clocks go on from where they are. */
    public static void setClock(Clock source) {
        long evTime = ev.logNow(), tdTime = td.logNow();
        clock = source == null ? SYSTEM : source;
        ev.rebase(evTime);
        td.rebase(tdTime);
    }

    /** Fresh units (clock at 2000-01-01 00:00:00, default settings, no records), in range, no failure pending, the
     *  system clock source; and the radio has no scan and no connection. */
    public static void reset() {
        clock = SYSTEM;
        inRange = true;
        failConnect = false;
        failWrite = false;
        ev = new FakeUnit(EV_NAME, EV_MAC, true, 1, 2, 0);
        td = new FakeUnit(TD_NAME, TD_MAC, false, 1, 0, 4);
        BleManager.getInstance().reset();
    }

    static long now() {
        return clock.now();
    }

    static List<FakeUnit> inRange() {
        return inRange ? Arrays.asList(ev, td) : Collections.<FakeUnit>emptyList();
    }

    static FakeUnit inRange(String mac) {
        for (FakeUnit unit : inRange()) {
            if (unit.mac.equals(mac)) return unit;
        }
        return null;
    }

    static boolean takeConnectFailure() {
        boolean fail = failConnect;
        failConnect = false;
        return fail;
    }

    static boolean takeWriteFailure() {
        boolean fail = failWrite;
        failWrite = false;
        return fail;
    }
}
