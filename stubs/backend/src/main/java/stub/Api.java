package stub;

import static stub.StubBackend.b;
import static stub.StubBackend.i;
import static stub.StubBackend.now;
import static stub.StubBackend.objs;
import static stub.StubBackend.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Retrofit part (POST /api/<method>): replies ReturnValue {code, message, returnValue, returnValue2}.
 * Codes: 0 ok, 1 wrong login, 2 unknown device, 3 wrong loginKey, 4 unknown user/record, 13 error
 * (unreadable body), 401 token not issued (or issued to another device), 809 door deactivated.
 */
final class Api {
    private final StubBackend b;
    private final JsonObject st;

    Api(StubBackend backend) {
        this.b = backend;
        this.st = backend.state();
    }

    JsonObject call(StubBackend.Req r) {
        try {
            int forced = b.forcedCode(r.name);
            if (forced != 0) throw new StubBackend.Fail(forced, "forced failure");
            return dispatch(r);
        } catch (StubBackend.Fail f) {
            return reply(f.code, f.getMessage(), JsonNull.INSTANCE, JsonNull.INSTANCE);
        }
    }

    private JsonObject dispatch(StubBackend.Req r) {
        switch (r.name) {
            case "ping": return ok(new JsonPrimitive("pong"));
            case "loginTa": return loginTa(payload(r));
            case "checkValidUser": return checkValidUser(payload(r));
            case "refreshToken": return refreshToken(payload(r));
            case "insertStatusLog": {
                JsonObject log = payload(r);
                token(r, s(log, "mobileID"));
                log.addProperty("receivedAt", now());
                st.getAsJsonArray("statusLogs").add(log);
                return ok(JsonNull.INSTANCE);
            }
            case "getSetting": return ok(settings(token(r, r.q("mid"))));
            case "getUser":
            case "getUserList": {
                JsonObject dev = token(r, r.q("mid"));
                JsonArray users = new JsonArray();
                for (JsonObject u : companyUsers(dev)) users.add(userOut(u));
                return ok(users);
            }
            case "enrollFace": return enrollFace(r);
            case "updateSetting": {
                JsonObject dev = token(r, r.q("mid"));
                JsonObject set = settingsOf(dev);
                for (Map.Entry<String, JsonElement> e : payload(r).entrySet()) {
                    JsonElement v = e.getValue();
                    // QFSetting carries sleepMode/screensaver in ms (AppConfig); the setting is kept in minutes.
                    if ((e.getKey().equals("sleepMode") || e.getKey().equals("screensaver")) && v.isJsonPrimitive()
                            && v.getAsJsonPrimitive().isNumber() && v.getAsLong() >= 60000) {
                        v = new JsonPrimitive(v.getAsLong() / 60000);
                    }
                    set.add(e.getKey(), v);
                }
                return ok(JsonNull.INSTANCE);
            }
            case "updateVersion": {
                JsonObject p = payload(r);
                JsonObject dev = keyed(p);
                dev.addProperty("appVersion", s(p, "AppVersion"));
                dev.addProperty("deviceVersion", s(p, "DeviceVersion"));
                return ok(JsonNull.INSTANCE);
            }
            case "updateLoginStatus": {
                JsonObject dev = keyed(payload(r));
                dev.addProperty("lastLoginStatus", now());
                return ok(JsonNull.INSTANCE);
            }
            case "postTransaction": return postTransaction(payload(r));
            case "getTemplates": return getTemplates(payload(r));
            case "restoreTemplates": {
                JsonObject p = payload(r);
                JsonObject dev = keyed(p);
                JsonArray out = new JsonArray();
                JsonElement uids = p.get("_UID");
                if (uids != null && uids.isJsonPrimitive()) uids = com.google.gson.JsonParser.parseString(uids.getAsString());
                if (uids != null && uids.isJsonArray()) {
                    for (JsonElement uid : uids.getAsJsonArray()) {
                        JsonObject u = b.find("users", "uid", uid.getAsString());
                        if (u != null && i(u, "company_ID") == i(dev, "companyID")) out.add(templateOut(u));
                    }
                }
                return ok(out);
            }
            case "getWorkCode": {
                JsonObject dev = keyed(payload(r));
                JsonArray out = new JsonArray();
                for (JsonObject w : objs(b.arr("workCodes"))) {
                    if (w.has("companyID") && i(w, "companyID") != i(dev, "companyID")) continue;
                    JsonObject o = w.deepCopy();
                    o.addProperty("workcode", i(w, "workCode"));
                    o.addProperty("parentid", i(w, "parentID"));
                    int children = 0;
                    for (JsonObject c : objs(b.arr("workCodes"))) if (i(c, "parentID") == i(w, "id")) children++;
                    o.addProperty("childcount", children);
                    o.addProperty("inused", !b(w, "unused"));
                    out.add(o);
                }
                return ok(out);
            }
            case "checkPermission": return checkPermission(payload(r));
            case "getUserAccessDetails": {
                token(r, r.q("mid"));
                JsonObject group = b.find("accessGroups", "accessGroupID", r.q("accessGroupID"));
                if (group == null) throw new StubBackend.Fail(4, "access group not found");
                JsonArray doors = new JsonArray();
                for (JsonElement id : group.getAsJsonArray("doorIDs")) {
                    JsonObject door = b.find("doors", "doorID", id.getAsString());
                    if (door != null) doors.add(doorOut(door, group));
                }
                return ok(doors);
            }
            case "logout": {
                JsonObject dev = token(r, r.q("mid"));
                st.getAsJsonObject("tokens").entrySet().removeIf(e -> s(e.getValue().getAsJsonObject(), "mobileID").equals(s(dev, "mobileID")));
                dev.addProperty("loggedOutAt", now());
                return ok(JsonNull.INSTANCE);
            }
            case "getHolidays": {
                token(r, "");
                JsonArray out = new JsonArray();
                for (JsonObject h : objs(b.arr("holidays"))) if (s(h, "date").startsWith(r.q("year"))) out.add(h);
                return ok(out);
            }
            case "register": {
                JsonObject p = payload(r);
                JsonObject dev = keyed(p);
                dev.addProperty("machineID", s(p, "MachineID"));
                return ok(JsonNull.INSTANCE);
            }
            case "syncData": return syncData(payload(r));
            case "getAccessRecords": {
                token(r, r.q("mid"));
                return accessRecords(payload(r));
            }
            default: throw new StubBackend.Fail(404, "unknown method " + r.name);
        }
    }

    // ------------------------------------------------------------ jobs

    private JsonObject loginTa(JsonObject p) {
        JsonObject dev = device(s(p, "MobileID"));
        JsonObject admin = admin(s(p, "Username"), s(p, "Password"), b(p, "IsFaceScan"), dev);
        for (String k : new String[]{"MobileOS", "MobileModel", "MobileAppVer", "MobilePushID"}) dev.addProperty(k, s(p, k));
        JsonObject rv = new JsonObject();
        rv.addProperty("token", issueToken(dev));
        rv.addProperty("companyid", i(admin, "companyID"));
        rv.addProperty("datetime_user", now());
        return ok(rv);
    }

    private JsonObject checkValidUser(JsonObject p) {
        JsonObject dev = device(s(p, "MobileID"));
        admin(s(p, "Username"), s(p, "Password"), false, dev);
        dev.addProperty("activatedAt", now());
        JsonObject rv = new JsonObject();
        rv.addProperty("loginKey", s(dev, "loginKey"));
        return ok(rv);
    }

    private JsonObject refreshToken(JsonObject p) {
        JsonObject dev = device(s(p, "Username"));
        if (!s(dev, "loginKey").equals(s(p, "Password"))) throw new StubBackend.Fail(3, "invalid login key");
        JsonObject rv = new JsonObject();
        rv.addProperty("token", issueToken(dev));
        return ok(rv);
    }

    private JsonObject enrollFace(StubBackend.Req r) {
        JsonObject p = payload(r);
        token(r, s(p, "mobileID"));
        JsonObject u = b.find("users", "uid", s(p, "uid"));
        if (u == null) throw new StubBackend.Fail(4, "user not found");
        u.addProperty("template", s(p, "template"));
        u.addProperty("deletedTemplate", false);
        if (!s(p, "photoFileName").isEmpty()) u.addProperty("userPhotoFile", s(p, "photoFileName"));
        JsonObject rec = p.deepCopy();
        rec.addProperty("type", r.q("type"));
        rec.addProperty("receivedAt", now());
        st.getAsJsonArray("enrolments").add(rec);
        return ok(JsonNull.INSTANCE);
    }

    private JsonObject postTransaction(JsonObject p) {
        keyed(p);
        JsonObject rec = p.deepCopy();
        rec.addProperty("receivedAt", now());
        st.getAsJsonArray("transactions").add(rec);
        if (!s(p, "AntipassbackModeReset").isEmpty()) st.getAsJsonObject("antiPassback").remove(s(p, "UID"));
        return ok(JsonNull.INSTANCE);
    }

    /** Templates of the device's company, PageSize records from record offset CurrentPage (the app steps it by PageSize). */
    private JsonObject getTemplates(JsonObject p) {
        JsonObject dev = keyed(p);
        List<JsonObject> withTemplate = new ArrayList<>();
        for (JsonObject u : companyUsers(dev)) {
            if (!s(u, "template").isEmpty() || b(u, "deletedTemplate")) withTemplate.add(u);
        }
        withTemplate.sort((x, y) -> Integer.compare(i(x, "uid"), i(y, "uid")));
        int from = Math.max(0, i(p, "CurrentPage"));
        int size = p.has("PageSize") ? i(p, "PageSize") : withTemplate.size();
        JsonArray out = new JsonArray();
        for (int k = from; k < Math.min(withTemplate.size(), from + size); k++) out.add(templateOut(withTemplate.get(k)));
        return reply(0, "ok", out, new JsonPrimitive(withTemplate.size()));
    }

    /** "1" allow, "0" deny, "2" anti-passback (AntiPassbackData in returnValue2); code 809 door deactivated. */
    private JsonObject checkPermission(JsonObject p) {
        JsonObject dev = keyed(p);
        String doorID = first(p, "DoorID", "doorID");
        if (doorID.isEmpty()) doorID = s(dev, "doorID");
        JsonObject door = b.find("doors", "doorID", doorID);
        if (door == null) throw new StubBackend.Fail(13, "door not found");
        LocalDateTime at = parseTime(first(p, "CheckTime", "checkTime"));
        String deactivated = s(door, "doorDeactivatedDate");
        if (!deactivated.isEmpty() && deactivated.compareTo(at.toLocalDate().toString()) <= 0) {
            throw new StubBackend.Fail(809, "door deactivated");
        }
        String uid = first(p, "UID", "uid");
        JsonObject user = uid.isEmpty() ? b.find("users", "user_ID", first(p, "UserID", "userID")) : b.find("users", "uid", uid);
        String inOut = first(p, "InOutMode", "inOutMode");
        if (inOut.isEmpty()) inOut = s(door, "inOutMode");
        String result = "0";
        JsonElement rv2 = JsonNull.INSTANCE;
        if (user != null && s(user, "accessSuspendDate").isEmpty() && inGroupTime(user, door, at)) {
            result = "1";
            int mode = i(door, "antipassbackMode");
            JsonObject last = st.getAsJsonObject("antiPassback").getAsJsonObject(s(user, "uid"));
            if (mode > 0 && last != null && s(last, "inOutMode").equals(inOut)) {
                int minutes = i(door, "antipassbackMinutes");
                boolean expired = minutes > 0 && Duration.between(parseTime(s(last, "time")), at).toMinutes() >= minutes;
                if (!expired) {
                    result = "2";
                    JsonObject apb = new JsonObject();
                    apb.addProperty("isError", false);
                    apb.addProperty("isAntipassback", true);
                    apb.addProperty("antipassbackAutoNo", i(last, "count"));
                    apb.addProperty("antipassbackMinutes", minutes);
                    apb.addProperty("antipassbackMode", mode);
                    apb.addProperty("antipassbackModeReset", s(last, "time"));
                    rv2 = apb;
                }
            }
            if (result.equals("1")) {
                JsonObject pass = new JsonObject();
                pass.addProperty("doorID", doorID);
                pass.addProperty("inOutMode", inOut);
                pass.addProperty("time", at.format(StubBackend.DATE_TIME));
                pass.addProperty("count", last == null ? 1 : i(last, "count") + 1);
                st.getAsJsonObject("antiPassback").add(s(user, "uid"), pass);
            }
        }
        JsonObject rec = p.deepCopy();
        rec.addProperty("result", result);
        rec.addProperty("receivedAt", now());
        st.getAsJsonArray("permissionChecks").add(rec);
        return reply(0, "ok", new JsonPrimitive(result), rv2);
    }

    /**
     * The door events posted (transactions, and permission checks with no transaction of that user and door
     * within a minute) in the filter's doors (listDoorID; none = all) and period (startDate..endDate,
     * "yyyy-MM-dd HH:mm:ss"), newest first, 100 (the app's page) from viewLimitOffset; returnValue2 the count.
     */
    private JsonObject accessRecords(JsonObject f) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject t : objs(b.arr("transactions"))) events.add(t);
        for (JsonObject c : objs(b.arr("permissionChecks"))) {
            boolean posted = false;
            for (JsonObject t : objs(b.arr("transactions"))) {
                posted |= s(t, "UID").equals(s(c, "UID")) && s(t, "DoorID").equals(s(c, "DoorID"))
                        && Math.abs(Duration.between(parseTime(s(c, "CheckTime")), parseTime(s(t, "CheckTime"))).getSeconds()) <= 60;
            }
            if (!posted) events.add(c);
        }
        JsonArray doors = f.has("listDoorID") && f.get("listDoorID").isJsonArray() ? f.getAsJsonArray("listDoorID") : new JsonArray();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject e : events) {
            boolean atDoor = doors.size() == 0;
            for (JsonElement d : doors) atDoor |= d.getAsString().equals(s(e, "DoorID"));
            String at = s(e, "CheckTime");
            if (atDoor && at.compareTo(s(f, "startDate")) >= 0 && at.compareTo(s(f, "endDate")) <= 0) hits.add(e);
        }
        hits.sort((x, y) -> s(y, "CheckTime").compareTo(s(x, "CheckTime")));
        JsonArray out = new JsonArray();
        for (int k = Math.max(0, i(f, "viewLimitOffset")); k < Math.min(hits.size(), i(f, "viewLimitOffset") + 100); k++) {
            JsonObject e = hits.get(k), o = new JsonObject();
            o.addProperty("userID", s(e, "UserID"));
            o.addProperty("userFullName", s(b.find("users", "uid", s(e, "UID")), "name"));
            o.addProperty("checkTime", s(e, "CheckTime"));
            o.addProperty("doorID", s(e, "DoorID"));
            out.add(o);
        }
        return reply(0, "ok", out, new JsonPrimitive(hits.size()));
    }

    private boolean inGroupTime(JsonObject user, JsonObject door, LocalDateTime at) {
        JsonObject group = b.find("accessGroups", "accessGroupID", s(user, "accessGroupID"));
        if (group == null) return false;
        boolean hasDoor = false;
        for (JsonElement d : group.getAsJsonArray("doorIDs")) hasDoor |= d.getAsString().equals(s(door, "doorID"));
        if (!hasDoor) return false;
        int day = at.getDayOfWeek().getValue(); // as the app numbers days: Monday 1 ... Sunday 7, holiday 8
        for (JsonObject h : objs(b.arr("holidays"))) {
            String division = s(h, "divisionid");
            if (s(h, "date").equals(at.toLocalDate().toString())
                    && (division.isEmpty() || division.equals("0") || ("," + s(user, "hierarchyDivisionIDs") + ",").contains("," + division + ","))) day = 8;
        }
        for (JsonObject t : timeDetails(group)) {
            if (i(t, "dayOfWeek") != day) continue;
            LocalTime from = LocalTime.parse(pad(s(t, "startTime"))), to = LocalTime.parse(pad(s(t, "endTime")));
            LocalTime now = at.toLocalTime();
            if (!now.isBefore(from) && !now.isAfter(to)) return true;
        }
        return false;
    }

    private JsonObject syncData(JsonObject p) {
        JsonObject dev = keyed(p);
        JsonObject rv = new JsonObject();
        JsonObject config = settings(dev);
        config.addProperty("appType", i(dev, "appType"));
        for (String k : new String[]{"licenseType", "licenseToleranceDays"}) config.addProperty(k, i(dev, k));
        config.addProperty("licenseExpiryDate", s(dev, "licenseExpiryDate"));
        rv.add("qfMasterConfigurationObj", config);
        JsonObject door = b.find("doors", "doorID", s(dev, "doorID"));
        JsonObject dd = new JsonObject();
        dd.addProperty("doorID", door == null ? 0 : i(door, "doorID"));
        for (String k : new String[]{"inOutMode", "doorOfflineAccess", "deviceType"}) dd.addProperty(k, i(door, k));
        for (String k : new String[]{"buildingName", "doorName", "macAddress", "serialNo"}) dd.addProperty(k, s(door, k));
        if (door != null && !s(door, "doorDeactivatedDate").isEmpty()) dd.addProperty("doorDeactivatedDate", s(door, "doorDeactivatedDate"));
        rv.add("doorDevice", dd);
        JsonArray users = new JsonArray();
        for (JsonObject u : companyUsers(dev)) users.add(userOut(u));
        rv.add("userData", users);
        rv.add("users", users);
        JsonArray schedule = new JsonArray();
        for (JsonObject g : objs(b.arr("accessGroups"))) {
            boolean hasDoor = false;
            for (JsonElement d : g.getAsJsonArray("doorIDs")) hasDoor |= d.getAsString().equals(s(dev, "doorID"));
            if (!hasDoor) continue;
            JsonObject o = new JsonObject();
            o.addProperty("accessGroupID", i(g, "accessGroupID"));
            o.addProperty("accessTimeID", i(g, "accessTimeID"));
            JsonArray details = new JsonArray();
            for (JsonObject t : timeDetails(g)) details.add(t);
            o.add("accessTimeDetails", details);
            schedule.add(o);
        }
        rv.add("accessGroupSchedule", schedule);
        rv.addProperty("lastRequestTime", now());
        rv.addProperty("suspendedDate", s(dev, "suspendedDate"));
        dev.addProperty("lastSync", now());
        return ok(rv);
    }

    // ------------------------------------------------------------ shapes

    private JsonObject settings(JsonObject dev) {
        JsonObject out = settingsOf(dev).deepCopy();
        JsonObject company = b.find("companies", "companyID", s(dev, "companyID"));
        out.addProperty("companyName", s(company, "companyName"));
        return out;
    }

    private static JsonObject settingsOf(JsonObject dev) {
        if (!dev.has("settings")) dev.add("settings", new JsonObject());
        return dev.getAsJsonObject("settings");
    }

    private List<JsonObject> companyUsers(JsonObject dev) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : objs(b.arr("users"))) if (i(u, "company_ID") == i(dev, "companyID")) out.add(u);
        return out;
    }

    private JsonObject userOut(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"uid", "user_ID", "company_ID", "accessGroupID", "divisionID"}) o.addProperty(k, i(u, k));
        for (String k : new String[]{"name", "gender", "employee_ID", "email", "hierarchyDivisionIDs", "accessQRCode",
                "accessSuspendDate", "userPhotoFile"}) o.addProperty(k, s(u, k));
        o.addProperty("isAdmin", b(u, "isAdmin"));
        JsonObject group = b.find("accessGroups", "accessGroupID", s(u, "accessGroupID"));
        o.addProperty("accessGroupName", s(group, "accessGroupName"));
        o.addProperty("templateCount", s(u, "template").isEmpty() || b(u, "deletedTemplate") ? 0 : 1);
        o.addProperty("qrCount", s(u, "accessQRCode").isEmpty() ? 0 : 1);
        return o;
    }

    private static JsonObject templateOut(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", i(u, "uid"));
        o.addProperty("template", s(u, "template").isEmpty() ? "-" : s(u, "template"));
        o.addProperty("deletedTemplate", b(u, "deletedTemplate"));
        return o;
    }

    private List<JsonObject> timeDetails(JsonObject group) {
        JsonObject time = b.find("accessTimes", "accessTimeID", s(group, "accessTimeID"));
        List<JsonObject> out = new ArrayList<>();
        if (time != null) for (JsonObject t : objs(time.getAsJsonArray("details"))) out.add(t);
        return out;
    }

    private JsonObject doorOut(JsonObject door, JsonObject group) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"doorID", "doorName", "doorPath", "serialNo"}) o.addProperty(k, s(door, k));
        o.addProperty("doorMacAddress", s(door, "macAddress"));
        o.addProperty("groupName", s(group, "accessGroupName"));
        for (String k : new String[]{"doorType", "deviceType", "parentid"}) o.addProperty(k, i(door, k));
        JsonArray times = new JsonArray();
        int n = 0;
        for (JsonObject t : timeDetails(group)) {
            JsonObject ts = t.deepCopy();
            ts.addProperty("timezoneID", i(group, "accessTimeID"));
            ts.addProperty("id", ++n);
            times.add(ts);
        }
        o.add("accessTimeSettings", times);
        JsonObject set = new JsonObject();
        for (String k : new String[]{"inOutMode", "doorOfflineAccess", "doorSensor", "doorSensorDelay", "doorAlarmDelay"}) set.addProperty(k, i(door, k));
        set.addProperty("lockOpenDuraton", i(door, "lockOpenDuration"));
        set.addProperty("pairingCode", s(door, "pairingCode"));
        set.addProperty("superAdminPassword", s(door, "superAdminPassword"));
        o.add("settings", set);
        return o;
    }

    // ------------------------------------------------------------ checks

    /** The request body: the decrypted EncryptedData, or the plain JSON object. */
    private static JsonObject payload(StubBackend.Req r) {
        JsonElement j = r.json;
        if (j != null && j.isJsonObject() && j.getAsJsonObject().has("decrypted")) {
            j = j.getAsJsonObject().get("decrypted");
            if (j == null || j.isJsonNull()) throw new StubBackend.Fail(13, "cannot decrypt encryptedData");
        }
        if (j == null || !j.isJsonObject()) throw new StubBackend.Fail(13, "body missing");
        return j.getAsJsonObject();
    }

    private JsonObject device(String mobileID) {
        JsonElement d = st.getAsJsonObject("devices").get(mobileID);
        if (d == null) throw new StubBackend.Fail(2, "device not registered: " + mobileID);
        JsonObject dev = d.getAsJsonObject();
        dev.addProperty("mobileID", mobileID);
        return dev;
    }

    /** The device of an encrypted request, after checking its LoginKey. */
    private JsonObject keyed(JsonObject p) {
        JsonObject dev = device(s(p, "MobileID"));
        if (!s(dev, "loginKey").equals(s(p, "LoginKey"))) throw new StubBackend.Fail(3, "invalid login key");
        return dev;
    }

    /** The device a token was issued to; mid (when given) must be that device. */
    private JsonObject token(StubBackend.Req r, String mid) {
        JsonElement t = st.getAsJsonObject("tokens").get(r.q("tok"));
        if (t == null || (!mid.isEmpty() && !s(t.getAsJsonObject(), "mobileID").equals(mid))) {
            throw new StubBackend.Fail(401, "invalid token");
        }
        return device(s(t.getAsJsonObject(), "mobileID"));
    }

    private String issueToken(JsonObject dev) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject t = new JsonObject();
        t.addProperty("mobileID", s(dev, "mobileID"));
        t.addProperty("issued", now());
        st.getAsJsonObject("tokens").add(token, t);
        return token;
    }

    /** The admin with this login; password is md5 hex (as the app sends it), or empty for a face login. */
    JsonObject admin(String login, String password, boolean face, JsonObject dev) {
        JsonObject a = b.find("admins", "username", login);
        boolean passOk = a != null && (face ? password.isEmpty() : (s(a, "passwordMd5").equalsIgnoreCase(password)
                || s(a, "passwordMd5").equalsIgnoreCase(StubBackend.md5(password))));
        boolean deviceOk = a != null && (!a.has("mobileIDs") || a.getAsJsonArray("mobileIDs").contains(new JsonPrimitive(s(dev, "mobileID"))));
        if (!passOk || !deviceOk) throw new StubBackend.Fail(1, "invalid username or password");
        return a;
    }

    // ------------------------------------------------------------ replies

    private static JsonObject ok(JsonElement rv) {
        return reply(0, "ok", rv, JsonNull.INSTANCE);
    }

    private static JsonObject reply(int code, String message, JsonElement rv, JsonElement rv2) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("returnValue", rv);
        o.add("returnValue2", rv2);
        return o;
    }

    private static String first(JsonObject p, String... keys) {
        for (String k : keys) if (!s(p, k).isEmpty()) return s(p, k);
        return "";
    }

    private static String pad(String hhmm) {
        return hhmm.length() == 4 ? "0" + hhmm : hhmm;
    }

    static LocalDateTime parseTime(String text) {
        try {
            return LocalDateTime.parse(text.trim(), StubBackend.DATE_TIME);
        } catch (Exception e) {
            try {
                return LocalDate.parse(text.trim()).atStartOfDay();
            } catch (Exception e2) {
                return LocalDateTime.now();
            }
        }
    }
}
