// Part of the FastBle stand-in (FastBle is not served): one stand-in unit, an EV (glasses) or a TD (belt), as the
// simulated radio reaches it. It reads only the frame's rule: [0] direction (01 read, 02 write), [1] function
// code, [3] value; it answers each frame with the frames below, built from what it was sent and from its clock.
// A frame it does not know gets no reply.
//
// Device record layout (shared with the server stand-in, which parses it):
//  * Hex as produced by app/util/HexUtil.kt (`bytes2HexString...`), frames comma-joined in `contexts` of upData0203; the server
//    must accept upper/lower case and ignore spaces, and dispatch on the first two bytes of each frame, not on its position.
//  * `01 01 01 pct`: battery percent (upElectricData `content`).
//  * `01 09 N i` + up to 2 records of 8 bytes: alarm records, packet i of N (N >= 1; with no records one packet `01 09 01 01`).
//    Record = [type, year-2000, month 1-12, day 1-31, hour, minute, durHi, durLo]; type 1 = near (EV) or bow (TD), 2 = bias/tilt;
//    dur = alarm duration in seconds (uint16 BE). Device local time.
//  * `01 0A i` + 12 bytes (EV only; i = 1 for hours 0-11, 2 for hours 12-23): worn ("study") minutes per hour of the device's
//    current day.
//  * `01 0C 04 s3 s2 s1 s0`: steps since the last clear (uint32 BE).
//  * `01 0D 02 hh mm` wake time, `01 0E 02 hh mm` bed time (EV), of the last complete day; `FF FF` = none.
//  * `01 21 02 mH mL`: worn minutes since the last clear.
//  * `01 29 02 nH nL` bias alarm count, `01 2A 02 nH nL` bow (EV) count, `01 2B 02 nH nL` bow (TD) count, since the last clear.
//  * `02 0F` (CLEAR_RECORD) empties the unit's records; the app clears after each upload, so each upload is a delta that the
//    server adds to what it holds (by the record's own date for alarm records; by the server's current day for steps,
//    study and use minutes; wake/bed by the day before the upload).
//
// Other frames: `02 cc 01 v` stores setting cc (the unit's own codes, below) and echoes the frame; `01 cc` answers
// `01 cc 01 v`. `02 08 YY YY M D h m s` (month and day 0-based) sets the clock, answer `02 08 01 01`; `02 0F` answers
// `02 0F 01 01`. `02 20 00 i` + 4-byte slots [startH, startM, endH, endM] stores quiet periods 1-3 (i = 1) or 4-5
// (else), a slot missing from a short frame as zeros, answer `02 20 00 i`; `01 20 00 i` answers `01 20 00 i` + those
// slots. TD: `02 25` / `02 22` calibrate bow / tilt, answer `02 cc 01 01`, or `02 cc 01 02` (failed) while the belt
// is not worn (outside its worn hours below): a posture baseline needs the wearer. `01 11` answers `01 11 03 major minor patch`.
//
// Records grow with the clock: the unit is worn 07:00-21:00 device time; each worn minute logged since the last clear
// adds 8 steps and counts toward the hourly study minutes and the day's first and last worn minute. Each worn minute
// adds its sensitivity level (setting 24 near, but none while distance gear 02 is 0 (EV); 26 bow (TD); 23 tilt) to
// that alarm's account; an alarm is recorded when the account reaches 120 (type 1) or 165 (type 2), i.e. every 40 / 55
// worn minutes at the default level 3. Minutes are logged with the settings in force before each frame. The battery
// loses 1 % per 30 worn minutes, down to 5 %. At most 510 alarm records are kept (255 packets); counts go on.
package com.clj.fastble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import android.util.Log;

public final class FakeUnit {

    private static final long EPOCH_2000 = 946684800000L;
    private static final int WORN_FROM = 7 * 60, WORN_TO = 21 * 60, MAX_ALARMS = 510;

    public final String name;
    public final String mac;
    /** EV glasses; else TD belt. */
    public final boolean ev;
    private final byte[] firmware;

    /** Settings by function code. */
    private final Map<Integer, Integer> settings = new HashMap<>();
    /** Five quiet periods, 4 bytes each. */
    private final byte[] slots = new byte[20];
    private final Set<Integer> calibrated = new HashSet<>();

    /** Clock: device time (local fields read as UTC) = setDevice + (clock source now - setSource). */
    private long setDevice = EPOCH_2000, setSource = FakeUnits.now();
    /** Device minute up to which wear is logged. */
    private long loggedTo = EPOCH_2000 / 60000;

    private int wornMinutes, steps, drainMinutes, nearAccount, biasAccount, nearCount, biasCount;
    private final List<byte[]> alarms = new ArrayList<>();
    /** Per device day since the last clear (today and yesterday): 24 hourly worn minutes, first worn minute, end of last. */
    private final TreeMap<Long, int[]> days = new TreeMap<>();

    FakeUnit(String name, String mac, boolean ev, int major, int minor, int patch) {
        this.name = name;
        this.mac = mac;
        this.ev = ev;
        this.firmware = new byte[]{(byte) major, (byte) minor, (byte) patch};
        settings.put(0x05, 1);  // vibration on (1) / off (2)
        settings.put(0x03, 1);  // vibration mode
        settings.put(0x06, 1);  // alarm switch
        settings.put(0x23, 3);  // tilt sensitivity
        if (ev) {
            settings.put(0x02, 2);  // alert distance gear, 0 = off
            settings.put(0x24, 3);  // near sensitivity
        } else {
            settings.put(0x26, 3);  // bow sensitivity
        }
    }

    /** The reply frames to one written frame. */
    List<byte[]> receive(byte[] f) {
        log();
        List<byte[]> out = new ArrayList<>();
        int code = f.length < 2 ? -1 : f[1] & 0xFF;
        if (f[0] == 0x02) {
            if (code == 0x08 && f.length >= 9) {
                setClock(f);
                out.add(frame(0x02, 0x08, 1, 1));
            } else if (code == 0x0F) {
                clear();
                out.add(frame(0x02, 0x0F, 1, 1));
            } else if (code == 0x20 && f.length >= 4) {
                int first = f[3] == 1 ? 0 : 3, count = f[3] == 1 ? 3 : 2;
                for (int k = 0; k < 4 * count; k++) slots[4 * first + k] = 4 + k < f.length ? f[4 + k] : 0;
                out.add(frame(0x02, 0x20, 0, f[3]));
            } else if (!ev && (code == 0x25 || code == 0x22)) {
                int minute = (int) Math.floorMod(minuteNow(), 1440L);
                boolean worn = minute >= WORN_FROM && minute < WORN_TO;
                if (worn) calibrated.add(code);
                out.add(frame(0x02, code, 1, worn ? 1 : 2));
            } else if (settings.containsKey(code) && f.length >= 4) {
                settings.put(code, f[3] & 0xFF);
                out.add(frame(0x02, code, 1, f[3]));
            }
        } else if (f[0] == 0x01) {
            read(code, f, out);
        }
        if (out.isEmpty()) Log.w("FakeUnit", name + ": no reply to " + Arrays.toString(f));
        return out;
    }

    private void read(int code, byte[] f, List<byte[]> out) {
        switch (code) {
            case 0x01:
                out.add(frame(0x01, 0x01, 1, Math.max(5, 100 - drainMinutes / 30)));
                break;
            case 0x09:
                int n = Math.max(1, (alarms.size() + 1) / 2);
                for (int i = 1; i <= n; i++) {
                    byte[] packet = frame(0x01, 0x09, n, i);
                    for (int r = 2 * i - 2; r < Math.min(2 * i, alarms.size()); r++) packet = join(packet, alarms.get(r));
                    out.add(packet);
                }
                break;
            case 0x0A:
                if (!ev) break;
                int[] today = days.get(minuteNow() / 1440);
                for (int i = 1; i <= 2; i++) {
                    byte[] packet = frame(0x01, 0x0A, i);
                    byte[] hours = new byte[12];
                    for (int h = 0; h < 12 && today != null; h++) hours[h] = (byte) today[12 * (i - 1) + h];
                    out.add(join(packet, hours));
                }
                break;
            case 0x0C:
                out.add(frame(0x01, 0x0C, 4, steps >>> 24, steps >>> 16, steps >>> 8, steps));
                break;
            case 0x0D:
            case 0x0E:
                if (!ev) break;
                int[] yesterday = days.get(minuteNow() / 1440 - 1);
                int at = yesterday == null ? -1 : yesterday[code == 0x0D ? 24 : 25];
                out.add(at < 0 ? frame(0x01, code, 2, 0xFF, 0xFF) : frame(0x01, code, 2, at / 60, at % 60));
                break;
            case 0x21:
                out.add(count(code, wornMinutes));
                break;
            case 0x29:
                out.add(count(code, biasCount));
                break;
            case 0x2A:
            case 0x2B:
                if (ev == (code == 0x2A)) out.add(count(code, nearCount));
                break;
            case 0x11:
                out.add(join(frame(0x01, 0x11, 3), firmware));
                break;
            case 0x20:
                if (f.length < 4) break;
                out.add(join(frame(0x01, 0x20, 0, f[3]), f[3] == 1 ? Arrays.copyOfRange(slots, 0, 12) : Arrays.copyOfRange(slots, 12, 20)));
                break;
            default:
                if (settings.containsKey(code)) out.add(frame(0x01, code, 1, settings.get(code)));
        }
    }

    private void setClock(byte[] f) {
        Calendar c = utc();
        c.clear();
        c.set((f[2] & 0xFF) << 8 | f[3] & 0xFF, f[4] & 0xFF, (f[5] & 0xFF) + 1, f[6] & 0xFF, f[7] & 0xFF, f[8] & 0xFF);
        rebase(c.getTimeInMillis());
        loggedTo = Math.floorDiv(setDevice, 60000L);
    }

    private void clear() {
        wornMinutes = steps = nearCount = biasCount = 0;
        alarms.clear();
        days.clear();
    }

    /** Logs the worn minutes from the last log up to the device's present minute. */
    private void log() {
        long now = minuteNow();
        for (long m = loggedTo; m < now; m++) {
            int minute = (int) Math.floorMod(m, 1440L);
            if (minute < WORN_FROM) m += WORN_FROM - minute - 1;
            else if (minute >= WORN_TO) m += 1440 - minute - 1;
            else wear(m, minute);
        }
        loggedTo = Math.max(loggedTo, now);
    }

    private void wear(long m, int minute) {
        wornMinutes++;
        steps += 8;
        drainMinutes++;
        long day = Math.floorDiv(m, 1440L);
        int[] log = days.get(day);
        if (log == null) {
            log = new int[26];
            log[24] = minute;
            days.put(day, log);
            days.headMap(day - 1).clear();
        }
        log[minute / 60]++;
        log[25] = minute + 1;
        int near = ev ? (settings.get(0x02) == 0 ? 0 : settings.get(0x24)) : settings.get(0x26);
        nearAccount += near;
        if (nearAccount >= 120) {
            nearAccount %= 120;
            nearCount++;
            alarm(1, m);
        }
        biasAccount += settings.get(0x23);
        if (biasAccount >= 165) {
            biasAccount %= 165;
            biasCount++;
            alarm(2, m);
        }
    }

    private void alarm(int type, long m) {
        if (alarms.size() >= MAX_ALARMS) return;
        Calendar c = utc();
        c.setTimeInMillis(m * 60000L);
        int duration = 5 + (int) Math.floorMod(m * 7, 56L);
        alarms.add(new byte[]{(byte) type, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) (duration >> 8), (byte) duration});
    }

    private long deviceMillis() {
        return setDevice + (FakeUnits.now() - setSource);
    }

    /** Logs wear up to the present and gives the device time (before the clock source changes). */
    long logNow() {
        log();
        return deviceMillis();
    }

    /** Device time is `device` now; the clock runs on from there at the clock source's pace. */
    void rebase(long device) {
        setDevice = device;
        setSource = FakeUnits.now();
    }

    private long minuteNow() {
        return Math.floorDiv(deviceMillis(), 60000L);
    }

    private static Calendar utc() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    }

    private static byte[] count(int code, int n) {
        int v = Math.min(n, 0xFFFF);
        return frame(0x01, code, 2, v >> 8, v);
    }

    private static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] bytes = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, bytes, a.length, b.length);
        return bytes;
    }

    // State, for tests' assertions (worn minutes are logged up to the present first).

    /** Device time as "yyyy-MM-dd HH:mm:ss". */
    public String deviceTime() {
        Calendar c = utc();
        c.setTimeInMillis(deviceMillis());
        return String.format(Locale.US, "%tF %<tT", c);
    }

    /** The stored value of setting `code`, or -1 if the unit has no such setting. */
    public int setting(int code) {
        Integer v = settings.get(code);
        return v == null ? -1 : v;
    }

    /** The five quiet periods, [startH, startM, endH, endM] each. */
    public byte[] slots() {
        return slots.clone();
    }

    public boolean calibrated(int code) {
        return calibrated.contains(code);
    }

    /** Alarm records since the last clear, 8 bytes each as in the layout above. */
    public List<byte[]> alarms() {
        log();
        return new ArrayList<>(alarms);
    }

    public int steps() {
        log();
        return steps;
    }

    public int wornMinutes() {
        log();
        return wornMinutes;
    }

    /** Alarms since the last clear: type 1 near (EV) or bow (TD), type 2 tilt. */
    public int alarmCount(int type) {
        log();
        return type == 1 ? nearCount : biasCount;
    }
}
