// Stand-in for the app's backend, which cannot be had: the state it keeps in memory and the reply to each
// path the app posts to under /app/ (parameter names and reply shapes as the app's screens send and read them).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Users, login tokens, students, device bindings, shares, quiet periods and uploaded files, with the seed data. */
final class Backend {
    static final int PAGE_SIZE = 5;
    static final int MAX_QUIET = 5;
    static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        final long id;
        String phone, name, avatar = "";

        User(long id, String phone) {
            this.id = id;
            this.phone = phone;
            this.name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        }
    }

    static final class Student {
        final long id, owner;
        String name, province, city, school, grade, ble = "";
        int sex, deviceType;
        final Records records = new Records();

        Student(long id, long owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static final class Quiet {
        final long id;
        final String ble, createTime;
        String name, start, end;
        int type;

        Quiet(long id, String ble, String createTime) {
            this.id = id;
            this.ble = ble;
            this.createTime = createTime;
        }
    }

    private final JsonObject seed;
    JsonObject appVersion;
    Clock clock = Clock.systemDefaultZone();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> captchas = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, Student> students = new LinkedHashMap<>();
    private final Map<String, Student> bound = new HashMap<>();
    private final Map<Long, Set<Long>> shares = new HashMap<>();
    private final List<Quiet> quiet = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    Backend(JsonObject seed) {
        this.seed = seed;
        this.appVersion = seed.getAsJsonObject("appVersion");
    }

    /** Reply to {@code POST /app/<cmd>}; {@code base} is this server's URL as the client reached it. */
    Map<String, Object> call(String cmd, Map<String, String> p, String base) {
        LocalDateTime now = LocalDateTime.now(clock);
        LocalDate today = now.toLocalDate();
        switch (cmd) {
            case "getVerificationCode" -> {
                String phone = p.getOrDefault("phone_number", "");
                if (phone.isEmpty()) return fail("请输入手机号");
                String code = String.format("%06d", random.nextInt(1_000_000));
                String bzid = UUID.randomUUID().toString();
                captchas.put(bzid, new String[]{phone, code});
                smsCodes.put(phone, code);
                System.out.println("[stubserver] SMS code for " + phone + ": " + code);
                return ok("bzid", bzid);
            }
            case "registeByPhone" -> {
                String phone = p.getOrDefault("phone_number", "");
                if (!codeMatches(phone, p)) return fail("验证码错误");
                User u = usersByPhone.computeIfAbsent(phone, k -> {
                    User n = new User(++nextId, k);
                    users.put(n.id, n);
                    return n;
                });
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.id);
                return ok("token", token);
            }
            case "getAgreement" -> {
                return ok("info", seed.get("agreement"));
            }
            case "getCities" -> {
                JsonObject regions = seed.getAsJsonObject("regions");
                String province = p.getOrDefault("keywords", "");
                if (province.isEmpty()) return ok("data", new ArrayList<>(regions.keySet()));
                if (!regions.has(province)) return fail("没有该省份");
                return ok("data", regions.get(province));
            }
            case "" -> {
                JsonArray list = new JsonArray();
                for (JsonElement b : seed.getAsJsonArray("banners"))
                    if (b.getAsJsonObject().get("type").getAsString().equals(p.getOrDefault("type", "0"))) list.add(b);
                return ok("data", withHost(list, base));
            }
            case "getInformations" -> {
                String title = p.getOrDefault("title", "");
                List<JsonElement> all = new ArrayList<>();
                for (JsonElement n : seed.getAsJsonArray("news"))
                    if (n.getAsJsonObject().get("title").getAsString().contains(title)) all.add(withHost(n, base));
                int page = Math.max(1, number(p.get("page"), 1));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("totalCount", all.size());
                data.put("pageSize", PAGE_SIZE);
                data.put("totalPage", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
                data.put("currPage", page);
                int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
                data.put("list", all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
                return ok("page", data);
            }
            case "getStaticTimeByBleAddress" -> {
                String ble = p.getOrDefault("bleAddress", "");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Quiet q : quiet) if (q.ble.equalsIgnoreCase(ble)) list.add(quietJson(q));
                return ok("list", list);
            }
            default -> { }
        }

        User u = users.get(tokens.get(p.getOrDefault("token", "")));
        if (u == null) return err(401, "登录失效，请重新登录");
        switch (cmd) {
            case "getUserInfo" -> {
                return ok("info", Map.of("id", String.valueOf(u.id), "phoneNumber", u.phone, "userName", u.name,
                        "headPortrait", u.avatar));
            }
            case "upUserName" -> {
                String name = p.getOrDefault("userName", "").trim();
                if (name.isEmpty()) return fail("请输入用户名");
                u.name = name;
                return ok();
            }
            case "upHeadPortrait" -> {
                u.avatar = p.getOrDefault("url", "");
                return ok();
            }
            case "changePhone" -> {
                String phone = p.getOrDefault("phone_number", "");
                User other = usersByPhone.get(phone);
                if (other != null && other != u) return fail("该手机号已被注册");
                if (!codeMatches(phone, p)) return fail("验证码错误");
                usersByPhone.remove(u.phone);
                u.phone = phone;
                usersByPhone.put(phone, u);
                return ok();
            }
            case "getAppVersionInfo" -> {
                return ok("date", withHost(appVersion, base));
            }
            case "getServerTime" -> {
                return ok("time", now.format(SECOND));
            }
            case "gradeInfos" -> {
                return ok("datas", seed.get("grades"));
            }
            case "glassesList" -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Student s : students.values()) {
                    boolean shared = shares.getOrDefault(s.owner, Set.of()).contains(u.id);
                    if (s.owner == u.id || shared) list.add(deviceJson(s));
                }
                return ok("data", list);
            }
            case "bindStudent" -> {
                Student s = new Student(++nextId, u.id);
                profile(s, p);
                students.put(s.id, s);
                return ok("studentId", String.valueOf(s.id));
            }
            case "getStudentInfoByStuId" -> {
                Student s = student(p.get("studentId"));
                if (s == null) return fail("没有该学生");
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("studentId", s.id);
                m.put("sex", s.sex);
                m.put("province", s.province);
                m.put("city", s.city);
                m.put("school", s.school);
                m.put("grade", s.grade);
                m.put("glassesName", s.name);
                return ok("data", m);
            }
            case "updataGlassesInfo0228" -> {
                Student s = student(p.get("stuId"));
                if (s == null) return fail("没有该学生");
                profile(s, p);
                return ok();
            }
            case "judgeGlassesHasBind" -> {
                return ok("hasBind", bound.containsKey(key(p.get("bleDress"))));
            }
            case "bindGlasses0203" -> {
                Student s = student(p.get("studentId"));
                String mac = p.getOrDefault("glassBleAddress", "");
                if (s == null) return fail("没有该学生");
                if (mac.isEmpty()) return fail("没有设备地址");
                Student other = bound.get(key(mac));
                if (other != null && other != s) return fail("该设备已被绑定");
                bound.remove(key(s.ble));
                s.ble = mac;
                s.deviceType = number(p.get("deviceType"), 0);
                bound.put(key(mac), s);
                return ok();
            }
            case "unBindBleDress" -> {
                Student s = student(p.get("studentId"));
                if (s == null) return fail("没有该学生");
                bound.remove(key(s.ble));
                s.ble = "";
                s.deviceType = 0;
                return ok();
            }
            case "getShareUsers" -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (long id : shares.getOrDefault(u.id, Set.of())) list.add(shareUserJson(users.get(id)));
                return ok("data", list);
            }
            case "getUserByPhone" -> {
                User other = usersByPhone.get(p.getOrDefault("phoneNumber", ""));
                if (other == null) return fail("该用户未注册");
                return ok("data", shareUserJson(other));
            }
            case "shareUser" -> {
                User other = users.get((long) number(p.get("toUserId"), -1));
                if (other == null) return fail("该用户未注册");
                if (other == u) return fail("不能分享给自己");
                boolean added = shares.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(other.id);
                return withMsg(ok(), added ? "分享成功" : "已分享给该用户");
            }
            case "unShareUser" -> {
                long id = number(p.get("toUserId"), -1);
                boolean removed = shares.getOrDefault(u.id, new LinkedHashSet<>()).remove(id);
                return removed ? withMsg(ok(), "已取消分享") : fail("未分享给该用户");
            }
            case "setStaticTime" -> {
                String ble = p.getOrDefault("bleAddress", "");
                if (ble.isEmpty()) return fail("没有设备地址");
                if (quiet.stream().filter(q -> q.ble.equalsIgnoreCase(ble)).count() >= MAX_QUIET)
                    return fail("最多设置" + MAX_QUIET + "个免打扰时段");
                Quiet q = new Quiet(++nextId, ble, now.format(SECOND));
                period(q, p);
                quiet.add(q);
                return ok();
            }
            case "editStaticTimeByBleAddress" -> {
                Quiet q = findQuiet(p.get("id"));
                if (q == null) return fail("没有该时段");
                period(q, p);
                return ok();
            }
            case "delStaticTimeByBleAddress" -> {
                Quiet q = findQuiet(p.get("id"));
                if (q == null) return fail("没有该时段");
                quiet.remove(q);
                return ok();
            }
            case "upElectricData", "upData0203" -> {
                Student s = bound.get(key(p.get(cmd.equals("upData0203") ? "glassBleDress" : "deviceId")));
                if (s == null) return fail("设备未绑定");
                s.records.add(p.getOrDefault(cmd.equals("upData0203") ? "contexts" : "content", ""), now);
                if (cmd.equals("upData0203")) s.records.lastSync = now.format(Records.MINUTE);
                return ok();
            }
            default -> { }
        }

        Records r = records(p);
        switch (cmd) {
            case "getAlarmMainInfo" -> {
                Records.Posture n = r.posture(1, today), k = r.posture(2, today);
                int sleep = r.sleepMinutes(today.minusDays(1));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("sleepMinute", sleep);
                m.put("nearAccuracy", n.accuracy);
                m.put("electric", r.battery);
                m.put("nearScore", n.score);
                m.put("skewScore", k.score);
                m.put("timeStr", r.lastSync);
                m.put("sleepHours", Records.sleepHours(sleep));
                m.put("skewAccuracyUseMinutes", k.goodMinutes);
                m.put("useMinutes", r.wornMinutes(today));
                m.put("nearSeconds", n.seconds);
                m.put("nearAccuracyUseMinutes", n.goodMinutes);
                m.put("skewSeconds", k.seconds);
                m.put("skewNoPassSeconds", k.noPassSeconds);
                m.put("near", n.alarms);
                m.put("studyHours", r.studyHours(today));
                m.put("skewAccuracy", k.accuracy);
                m.put("stepCount", r.steps(today));
                m.put("nearNoPassSeconds", n.noPassSeconds);
                m.put("skew", k.alarms);
                return ok("data", m);
            }
            case "getNearDetailInfo", "getBiasDetailInfo" -> {
                boolean near = cmd.equals("getNearDetailInfo");
                Records.Posture d = r.posture(near ? 1 : 2, today);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("score", d.score);
                m.put(near ? "nearNoRedress" : "skewNoRedress", d.notCorrected);
                m.put(near ? "avgNear" : "avgSkew", r.history(near ? 1 : 2)[0]);
                m.put(near ? "nearMinutes" : "skewMinutes", d.badMinutes);
                m.put("accuracyUseMinutes", d.goodMinutes);
                m.put("isAlarm", d.isAlarm());
                m.put("accuracy", d.accuracy);
                m.put(near ? "near" : "skew", d.alarms);
                m.put("todayUseMinutes", d.wornMinutes);
                return ok("data", m);
            }
            case "getFilletDetailInfo" -> {
                Records.Posture b = r.posture(1, today), k = r.posture(2, today);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("timeStr", r.lastSync);
                m.put("electric", r.battery);
                m.put("nearSeconds", b.seconds);
                m.put("skewSeconds", k.seconds);
                m.put("todayUseMinutes", r.wornMinutes(today));
                m.put("nearCount", b.alarms);
                m.put("skewCount", k.alarms);
                m.put("noPassSeconds", b.noPassSeconds + k.noPassSeconds);
                return ok("data", m);
            }
            case "getHistoryNearMainInfo", "getHistorySkewMainInfo" -> {
                boolean near = cmd.equals("getHistoryNearMainInfo");
                int[] h = r.history(near ? 1 : 2);
                return ok("data", Map.of("avgScore", h[0], "sumDays", h[1], "useEyes", h[2], "rightMinutes", h[3],
                        near ? "nearMinutes" : "skewMinutes", h[4]));
            }
            case "getHistoryFilletMainInfo" -> {
                return ok("data", Map.of("nearMinutes", r.history(1)[4], "skewMinutes", r.history(2)[4]));
            }
            case "getAlarmCountsByHours" -> {
                int hours = Math.min(23, number(p.get("hours"), now.getHour()));
                return ok("data", r.byHours(Records.kind(p.get("type")), today, hours));
            }
            case "getAlarmCountsByDays" -> {
                return ok("data", r.byDays(Records.kind(p.get("type")), today, number(p.get("days"), 7)));
            }
            case "getAlarmCountsByMonthCount" -> {
                int months = Math.min(12, number(p.get("monthCount"), today.getMonthValue()));
                return ok("data", r.byMonths(Records.kind(p.get("type")), today, months));
            }
            case "getStepCountToday" -> {
                int steps = r.steps(today);
                return ok("data", Map.of("score", Records.stepScore(steps), "dateStr", today.format(Records.DAY),
                        "count", steps));
            }
            case "getStepHistoryInfo" -> {
                int[] h = r.stepHistory();
                return ok("data", Map.of("avgScore", h[0], "standardDaysCount", h[1]));
            }
            case "getStepCountByDays" -> {
                return ok("data", r.stepsByDays(today, number(p.get("days"), 7)));
            }
            case "getStepCountByMonth" -> {
                int months = Math.min(12, number(p.get("monthCount"), today.getMonthValue()));
                return ok("data", r.stepsByMonths(today, months));
            }
            case "getUpAndSleepTimeYesterday" -> {
                return ok("data", r.sleepDetail(today.minusDays(1)));
            }
            case "getSleepHistoryInfo" -> {
                int[] h = r.sleepHistory();
                return ok("data", Map.of("avgScore", h[0], "standardDaysCount", h[1]));
            }
            case "getUpAndSleepTimeByDaysCount" -> {
                List<Map<String, Object>> list = new ArrayList<>();
                int days = number(p.get("days"), 7);
                for (LocalDate d = today.minusDays(days - 1); !d.isAfter(today); d = d.plusDays(1)) {
                    list.add(r.night(d));
                }
                return ok("data", list);
            }
            default -> {
                return null;
            }
        }
    }

    /** The student named by studentId or glassesId, else the one bound to bleDress; no student has no records. */
    private Records records(Map<String, String> p) {
        Student s = student(p.getOrDefault("studentId", p.get("glassesId")));
        if (s == null) s = bound.get(key(p.get("bleDress")));
        return s == null ? new Records() : s.records;
    }

    private boolean codeMatches(String phone, Map<String, String> p) {
        String[] c = captchas.get(p.getOrDefault("bzild", ""));
        if (c == null || !c[0].equals(phone) || !c[1].equals(p.get("code"))) return false;
        captchas.remove(p.get("bzild"));
        return true;
    }

    private Student student(String id) {
        return students.get((long) number(id, -1));
    }

    private Quiet findQuiet(String id) {
        for (Quiet q : quiet) if (String.valueOf(q.id).equals(id)) return q;
        return null;
    }

    private static void profile(Student s, Map<String, String> p) {
        s.name = p.getOrDefault("glassesName", "");
        s.province = p.getOrDefault("province", "");
        s.city = p.getOrDefault("city", "");
        s.school = p.getOrDefault("school", "");
        s.grade = p.getOrDefault("grade", "");
        s.sex = number(p.get("sex"), 0);
    }

    private static void period(Quiet q, Map<String, String> p) {
        q.name = p.getOrDefault("name", "");
        q.start = p.getOrDefault("start", "");
        q.end = p.getOrDefault("end", "");
        q.type = number(p.get("type"), 0);
    }

    private static Map<String, Object> deviceJson(Student s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("studentId", s.id);
        m.put("bleDress", s.ble);
        m.put("glassName", s.name);
        m.put("glassesName", s.name);
        m.put("deviceType", s.deviceType);
        m.put("sex", s.sex);
        m.put("province", s.province);
        m.put("city", s.city);
        m.put("school", s.school);
        m.put("grade", s.grade);
        return m;
    }

    private static Map<String, Object> shareUserJson(User u) {
        return Map.of("phoneNumber", u.phone, "userId", u.id, "userName", u.name);
    }

    private static Map<String, Object> quietJson(Quiet q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.id);
        m.put("createTime", q.createTime);
        m.put("start", q.start);
        m.put("end", q.end);
        m.put("type", q.type);
        m.put("bleAddress", q.ble);
        m.put("name", q.name);
        m.put("switchOn", false);
        return m;
    }

    /** Seed strings write this server's URL as {host}. */
    private static JsonElement withHost(JsonElement e, String base) {
        return JsonParser.parseString(e.toString().replace("{host}", base));
    }

    private static String key(String mac) {
        return mac == null ? "" : mac.toUpperCase(Locale.ROOT);
    }

    private static int number(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", "");
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> err(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    static Map<String, Object> fail(String msg) {
        return err(1, msg);
    }

    private static Map<String, Object> withMsg(Map<String, Object> m, String msg) {
        m.put("msg", msg);
        return m;
    }
}
