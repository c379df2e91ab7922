// Stand-in for the app's backend, which cannot be had: one student's uploaded device records and the
// statistics the app's history and detail screens read, all added up from those records.
package stubserver;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Device records of one student, decoded from the hex frames the app uploads (the layout the device stand-in writes):
 * {@code 01 01 01 pct} battery; {@code 01 09 N i} + 8-byte alarm records [type, year-2000, month, day, hour, minute,
 * durHi, durLo]; {@code 01 0A i} + 12 worn minutes per hour (hours 0-11 for i=1, 12-23 for i=2); {@code 01 0C 04}
 * steps uint32; {@code 01 0D 02 hh mm} wake, {@code 01 0E 02 hh mm} bed time of the last complete day ({@code FF FF} =
 * none); {@code 01 21 02} worn minutes. The alarm totals {@code 01 29/2A/2B} repeat what the dated alarm records
 * already count, so they are read past. Each upload is a delta (the app clears the unit afterwards): alarm records
 * go by their own date; steps, study and worn minutes are added to the server's current day; wake and bed times are
 * kept for the day before the upload.
 *
 * <p>Alarm kinds: record type 1 is "near" (EV) or "bow" (TD), type 2 is tilt. The app's {@code type} parameter uses
 * 2 for near/bow and 1 for tilt ({@link #kind}).
 *
 * <p>Scoring rules, all in this class:
 * <ul>
 * <li>An alarm lasting {@value #NO_PASS_SECONDS} s or more was not corrected ("serious", "no redress", "no pass");
 * a shorter one is "normal".</li>
 * <li>A day's bad minutes of a kind = its alarm seconds rounded up to minutes; good ("accuracy") minutes = worn
 * minutes minus bad minutes; accuracy = good * 100 / worn (0 when not worn).</li>
 * <li>A day's score of a kind = 100 - 10 per alarm per worn hour - (100 - accuracy), kept in 0..100; 0 when not worn.
 * A day with alarms and a score below 80 is an alarm day ({@code isAlarm} = 1). Average scores run over the days
 * worn.</li>
 * <li>Steps: score = steps * 100 / {@value #STEP_TARGET}, at most 100; a day meets the standard at the target.</li>
 * <li>Sleep: the night ending on day D runs from D-1's bed time (on D when before noon) to D's wake time; score =
 * minutes * 100 / {@value #SLEEP_STANDARD}, at most 100; state 0 at the standard, 1 from 80 % of it, else 2.</li>
 * </ul>
 */
final class Records {
    static final int NO_PASS_SECONDS = 10;
    static final int STEP_TARGET = 6000;
    static final int SLEEP_STANDARD = 600;
    static final String NO_RECORD = "无记录";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    record Alarm(int type, LocalDateTime at, int seconds) {}

    private final List<Alarm> alarms = new ArrayList<>();
    private final TreeMap<LocalDate, Integer> steps = new TreeMap<>();
    private final TreeMap<LocalDate, Integer> worn = new TreeMap<>();
    private final TreeMap<LocalDate, Integer> study = new TreeMap<>();
    private final TreeMap<LocalDate, LocalTime> wake = new TreeMap<>();
    private final TreeMap<LocalDate, LocalTime> bed = new TreeMap<>();
    int battery;
    String lastSync = "";

    /** Adds the comma-joined hex frames of one upload received at {@code now}; one bad frame fails it all. */
    void add(String frames, LocalDateTime now) {
        LocalDate today = now.toLocalDate(), yesterday = today.minusDays(1);
        List<Alarm> newAlarms = new ArrayList<>();
        Map<LocalDate, LocalTime> newWake = new TreeMap<>(), newBed = new TreeMap<>();
        int newBattery = battery, newSteps = 0, newWorn = 0, newStudy = 0;
        boolean hasSteps = false;
        for (String hex : frames.split(",")) {
            int[] b = bytes(hex);
            if (b.length < 2) continue;
            switch (b[0] << 8 | b[1]) {
                case 0x0101 -> newBattery = b[3];
                case 0x0109 -> {
                    for (int o = 4; o + 8 <= b.length; o += 8) {
                        LocalDateTime at = LocalDateTime.of(2000 + b[o + 1], b[o + 2], b[o + 3], b[o + 4], b[o + 5]);
                        newAlarms.add(new Alarm(b[o], at, b[o + 6] << 8 | b[o + 7]));
                    }
                }
                case 0x010A -> {
                    for (int o = 3; o < b.length && o < 15; o++) newStudy += b[o];
                }
                case 0x010C -> {
                    newSteps += b[3] << 24 | b[4] << 16 | b[5] << 8 | b[6];
                    hasSteps = true;
                }
                case 0x010D -> time(newWake, yesterday, b);
                case 0x010E -> time(newBed, yesterday, b);
                case 0x0121 -> newWorn += b[3] << 8 | b[4];
                default -> { }
            }
        }
        battery = newBattery;
        alarms.addAll(newAlarms);
        wake.putAll(newWake);
        bed.putAll(newBed);
        if (hasSteps) steps.merge(today, newSteps, Integer::sum);
        if (newWorn > 0) worn.merge(today, newWorn, Integer::sum);
        if (newStudy > 0) study.merge(today, newStudy, Integer::sum);
    }

    private static void time(Map<LocalDate, LocalTime> map, LocalDate day, int[] b) {
        if (b[3] != 0xFF) map.put(day, LocalTime.of(b[3], b[4]));
    }

    private static int[] bytes(String hex) {
        String s = hex.replaceAll("\\s", "");
        int[] b = new int[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Record type for the app's {@code type} parameter: 2 (near, bow) is type 1, 1 (tilt) is type 2. */
    static int kind(String type) {
        return "1".equals(type) ? 2 : 1;
    }

    // ---- one alarm kind on one day ----

    static final class Posture {
        int alarms, notCorrected, seconds, noPassSeconds, wornMinutes, badMinutes, goodMinutes, accuracy, score;

        int isAlarm() {
            return alarms > 0 && score < 80 ? 1 : 0;
        }
    }

    Posture posture(int type, LocalDate day) {
        Posture p = new Posture();
        for (Alarm a : alarms) {
            if (a.type != type || !a.at.toLocalDate().equals(day)) continue;
            p.alarms++;
            p.seconds += a.seconds;
            if (a.seconds >= NO_PASS_SECONDS) {
                p.notCorrected++;
                p.noPassSeconds += a.seconds;
            }
        }
        p.wornMinutes = worn.getOrDefault(day, 0);
        p.badMinutes = (p.seconds + 59) / 60;
        p.goodMinutes = Math.max(0, p.wornMinutes - p.badMinutes);
        if (p.wornMinutes > 0) {
            p.accuracy = p.goodMinutes * 100 / p.wornMinutes;
            long s = Math.round(100 - 600.0 * p.alarms / p.wornMinutes - (100 - p.accuracy));
            p.score = (int) Math.max(0, Math.min(100, s));
        }
        return p;
    }

    /** Days with any worn minutes or alarms, oldest first. */
    private TreeSet<LocalDate> days() {
        TreeSet<LocalDate> d = new TreeSet<>(worn.keySet());
        for (Alarm a : alarms) d.add(a.at.toLocalDate());
        return d;
    }

    /** All days of one kind: avgScore, sumDays, useEyes (accuracy over all worn time), rightMinutes, badMinutes. */
    int[] history(int type) {
        int sumDays = 0, scores = 0, wornSum = 0, good = 0, bad = 0;
        for (LocalDate d : days()) {
            Posture p = posture(type, d);
            if (p.wornMinutes > 0) {
                sumDays++;
                scores += p.score;
            }
            wornSum += p.wornMinutes;
            good += p.goodMinutes;
            bad += p.badMinutes;
        }
        int useEyes = wornSum == 0 ? 0 : good * 100 / wornSum;
        return new int[]{sumDays == 0 ? 0 : scores / sumDays, sumDays, useEyes, good, bad};
    }

    int wornMinutes(LocalDate day) {
        return worn.getOrDefault(day, 0);
    }

    int studyHours(LocalDate day) {
        return study.getOrDefault(day, 0) / 60;
    }

    // ---- alarm charts ----

    private Map<String, Object> alarmData(List<Alarm> list, String dateStr, String hourStr, String month) {
        int serious = 0;
        for (Alarm a : list) if (a.seconds >= NO_PASS_SECONDS) serious++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("seriousCount", serious);
        m.put("alarmCount", list.size());
        m.put("dateStr", dateStr);
        m.put("hourStr", hourStr);
        m.put("normalCount", list.size() - serious);
        m.put("descript", "");
        m.put("month", month);
        m.put("count", list.size());
        return m;
    }

    private List<Alarm> select(int type, java.util.function.Predicate<LocalDateTime> when) {
        List<Alarm> l = new ArrayList<>();
        for (Alarm a : alarms) if (a.type == type && when.test(a.at)) l.add(a);
        return l;
    }

    /** Today's hours 0..lastHour, one entry per hour labelled "HH-HH". */
    List<Map<String, Object>> byHours(int type, LocalDate today, int lastHour) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int h = 0; h <= lastHour; h++) {
            int hour = h;
            List<Alarm> l = select(type, t -> t.toLocalDate().equals(today) && t.getHour() == hour);
            out.add(alarmData(l, today.format(DAY), String.format("%02d-%02d", h, h + 1), today.format(MONTH)));
        }
        return out;
    }

    /** The {@code n} days ending today, oldest first. */
    List<Map<String, Object>> byDays(int type, LocalDate today, int n) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (LocalDate d = today.minusDays(n - 1); !d.isAfter(today); d = d.plusDays(1)) {
            LocalDate day = d;
            out.add(alarmData(select(type, t -> t.toLocalDate().equals(day)), d.format(DAY), "", d.format(MONTH)));
        }
        return out;
    }

    /** Months 1..lastMonth of today's year. */
    List<Map<String, Object>> byMonths(int type, LocalDate today, int lastMonth) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int mo = 1; mo <= lastMonth; mo++) {
            LocalDate first = today.withDayOfMonth(1).withMonth(mo);
            List<Alarm> l = select(type, t -> t.toLocalDate().withDayOfMonth(1).equals(first));
            out.add(alarmData(l, first.format(DAY), "", first.format(MONTH)));
        }
        return out;
    }

    // ---- steps ----

    int steps(LocalDate day) {
        return steps.getOrDefault(day, 0);
    }

    static int stepScore(int steps) {
        return Math.min(100, steps * 100 / STEP_TARGET);
    }

    /** avgScore and standardDaysCount over the days that uploaded steps. */
    int[] stepHistory() {
        int sum = 0, standard = 0;
        for (int s : steps.values()) {
            sum += stepScore(s);
            if (s >= STEP_TARGET) standard++;
        }
        return new int[]{steps.isEmpty() ? 0 : sum / steps.size(), standard};
    }

    List<Map<String, Object>> stepsByDays(LocalDate today, int n) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (LocalDate d = today.minusDays(n - 1); !d.isAfter(today); d = d.plusDays(1))
            out.add(Map.of("dateStr", d.format(DAY), "count", steps(d), "monthStr", d.format(MONTH)));
        return out;
    }

    List<Map<String, Object>> stepsByMonths(LocalDate today, int lastMonth) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int mo = 1; mo <= lastMonth; mo++) {
            LocalDate first = today.withDayOfMonth(1).withMonth(mo);
            int sum = 0;
            for (Map.Entry<LocalDate, Integer> e : steps.entrySet())
                if (e.getKey().withDayOfMonth(1).equals(first)) sum += e.getValue();
            out.add(Map.of("dateStr", first.format(DAY), "count", sum, "monthStr", first.format(MONTH)));
        }
        return out;
    }

    // ---- sleep ----

    private LocalDateTime bedBefore(LocalDate day) {
        LocalTime t = bed.get(day.minusDays(1));
        if (t == null) return null;
        return (t.getHour() < 12 ? day : day.minusDays(1)).atTime(t);
    }

    private LocalDateTime wakeOn(LocalDate day) {
        LocalTime t = wake.get(day);
        return t == null ? null : day.atTime(t);
    }

    /** Minutes slept in the night ending on the morning of {@code day}; 0 when either end is unknown. */
    int sleepMinutes(LocalDate day) {
        LocalDateTime from = bedBefore(day), to = wakeOn(day);
        if (from == null || to == null || to.isBefore(from)) return 0;
        return (int) Duration.between(from, to).toMinutes();
    }

    static int sleepScore(int minutes) {
        return Math.min(100, minutes * 100 / SLEEP_STANDARD);
    }

    /** SleepData of the night ending on {@code day}: bed time of the evening before, wake time of that day. */
    Map<String, Object> night(LocalDate day) {
        LocalDateTime from = bedBefore(day), to = wakeOn(day);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("upTime", to == null ? NO_RECORD : to.format(MINUTE));
        m.put("dateStr", day.format(DAY));
        m.put("sleepTime", from == null ? NO_RECORD : from.format(MINUTE));
        return m;
    }

    Map<String, Object> sleepDetail(LocalDate day) {
        int minutes = sleepMinutes(day);
        Map<String, Object> m = night(day);
        m.put("score", sleepScore(minutes));
        m.put("sleepMinute", minutes);
        m.put("sleepHours", sleepHours(minutes));
        m.put("state", minutes >= SLEEP_STANDARD ? 0 : minutes * 5 >= SLEEP_STANDARD * 4 ? 1 : 2);
        m.put("standardSleepMinutes", SLEEP_STANDARD);
        return m;
    }

    static double sleepHours(int minutes) {
        return Math.round(minutes / 6.0) / 10.0;
    }

    /** avgScore and standardDaysCount over the nights whose both ends are known. */
    int[] sleepHistory() {
        int n = 0, sum = 0, standard = 0;
        for (LocalDate d : wake.keySet()) {
            if (bedBefore(d) == null) continue;
            int minutes = sleepMinutes(d);
            n++;
            sum += sleepScore(minutes);
            if (minutes >= SLEEP_STANDARD) standard++;
        }
        return new int[]{n == 0 ? 0 : sum / n, standard};
    }
}
