package stub;

import static stub.StubBackend.CHECKED_IN;
import static stub.StubBackend.CHECKED_OUT;
import static stub.StubBackend.PENDING;
import static stub.StubBackend.b;
import static stub.StubBackend.now;
import static stub.StubBackend.objs;
import static stub.StubBackend.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ?sAction= web services. The device is found by its id parameter: iQrMasterId (INB, appType 3,
 * device field masterId), iQFMasterId (VMS, appType 2, masterId), iQFSettingId (ITT, appType 4, settingId).
 * INB and VMS reply {"status":"success"|"fail","data":...}; ITT replies {"message":"success"|reason,"data":...}.
 * Settings come back as a JSON object in data (the callers read getJSONObject("data")); lists and records
 * come back as a JSON string (the callers read getString("data") and parse it).
 */
final class WebService {
    private final StubBackend b;
    private final JsonObject st;
    private boolean itt;

    WebService(StubBackend backend) {
        this.b = backend;
        this.st = backend.state();
    }

    JsonObject call(String service, StubBackend.Req r) {
        itt = !service.equals("vms") && r.query.containsKey("iQFSettingId");
        try {
            if (b.forcedCode(r.name) != 0) throw new StubBackend.Fail(b.forcedCode(r.name), "FORCED_FAILURE");
            JsonObject dev = device(service, r);
            return dispatch(service, r, dev);
        } catch (StubBackend.Fail f) {
            JsonObject o = new JsonObject();
            if (itt) {
                o.addProperty("message", f.getMessage());
                o.addProperty("data", "");
            } else {
                o.addProperty("status", "fail");
                o.addProperty("data", f.getMessage());
            }
            return o;
        }
    }

    private JsonObject device(String service, StubBackend.Req r) {
        String param = service.equals("vms") ? "iQFMasterId" : itt ? "iQFSettingId" : "iQrMasterId";
        String field = itt ? "settingId" : "masterId";
        int appType = service.equals("vms") ? 2 : itt ? 4 : 3;
        for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("devices").entrySet()) {
            JsonObject d = e.getValue().getAsJsonObject();
            if (StubBackend.i(d, "appType") == appType && s(d, field).equals(r.q(param)) && !r.q(param).isEmpty()) {
                d.addProperty("mobileID", e.getKey());
                return d;
            }
        }
        throw new StubBackend.Fail(1, "INVALID_DEVICE");
    }

    private JsonObject dispatch(String service, StubBackend.Req r, JsonObject dev) {
        switch (r.name) {
            case "loginAdmin":
                new Api(b).admin(r.q("sLogin"), r.q("sPassword"), false, dev);
                dev.addProperty("adminLoginAt", now());
                return ok(new JsonPrimitive(r.q("sLogin")));
            case "logoutQFMaster":
            case "stopService":
                dev.addProperty(r.name + "At", now());
                return ok(new JsonPrimitive(""));
            case "pingServer":
                dev.addProperty("lastPing", now());
                return ok(new JsonPrimitive(now()));
            case "getAccountSetting":
            case "getQFMasterSetting":
                return ok(setting(dev));
            case "getEntryHistory":
            case "getQFMasterEntryHistory":
                return okText(history(r, dev));
            case "accessVisitor":
                return accessVisitor(r, dev);
            case "getVisitorsFaceTemp": {
                JsonArray out = new JsonArray();
                for (JsonObject v : objs(b.arr("visitations"))) {
                    if (!forDevice(v, dev) || s(v, "status").equals(CHECKED_OUT)) continue;
                    JsonObject visitor = b.find("visitors", "visitorId", s(v, "visitorId"));
                    JsonObject o = new JsonObject();
                    o.addProperty("visitorId", s(v, "visitorId"));
                    o.addProperty("visitationId", s(v, "visitationId"));
                    o.addProperty("name", s(visitor, "name"));
                    o.addProperty("faceTemp", s(visitor, "faceTemp"));
                    out.add(o);
                }
                return okText(out);
            }
            case "getVisitorQF":
                return okText(visitorOut(visitation(r.q("sRef"), dev)));
            case "getVisitorLift": {
                JsonObject hw = setting(dev).has("Hardware") && setting(dev).get("Hardware").isJsonObject()
                        ? setting(dev).getAsJsonObject("Hardware") : null;
                if (hw == null || !s(hw, "hardwareType").equalsIgnoreCase("LIFT")) throw new StubBackend.Fail(1, "INVALID_HARDWARE");
                JsonObject v = visitation(r.q("sRef"), dev);
                JsonArray lift = v.has("lift") ? v.getAsJsonArray("lift") : new JsonArray();
                if (lift.size() == 0 || !s(v, "status").equals(CHECKED_IN)) throw new StubBackend.Fail(1, "NO_ACCESS");
                return okText(lift);
            }
            case "addVisitorEntryLogQF":
                return visitorLog(r, dev);
            case "getUsersQF": {
                JsonArray out = new JsonArray();
                for (JsonObject u : objs(b.arr("ittUsers"))) if (forDevice(u, dev)) out.add(u);
                return okText(out);
            }
            case "getUserQF": {
                String code = r.q("sContents");
                for (JsonObject u : objs(b.arr("ittUsers"))) {
                    if (forDevice(u, dev) && (s(u, "sQRCode").equals(code) || s(u, "iUserId").equals(code))) return okText(u);
                }
                throw new StubBackend.Fail(1, "INVALID_QRCODE");
            }
            case "getUserFaceQF": {
                for (JsonObject u : objs(b.arr("ittUsers"))) {
                    if (forDevice(u, dev) && s(u, "iTemplateId").equals(r.q("iTemplateId")) && !r.q("iTemplateId").isEmpty()) return okText(u);
                }
                throw new StubBackend.Fail(1, "USER_NOT_FOUND");
            }
            case "addUserEntryLogQF": {
                JsonObject u = b.find("ittUsers", "iUserId", r.q("iUserId"));
                if (u == null || !forDevice(u, dev)) throw new StubBackend.Fail(1, "USER_NOT_FOUND");
                if (b(u, "bDisabled")) throw new StubBackend.Fail(1, "ACCESS_DENIAL");
                JsonObject log = log(dev, s(u, "sUserName"), s(u, "sUnit"), s(setting(dev), "deviceEntryType"));
                log.addProperty("userId", r.q("iUserId"));
                return okText(log);
            }
            case "updtUserFaceCredential": {
                JsonObject u = b.find("ittUsers", "iProfileId", r.q("iProfileId"));
                if (u == null || !forDevice(u, dev)) throw new StubBackend.Fail(1, "USER_NOT_FOUND");
                u.addProperty("iTemplateId", r.q("iTemplateId"));
                u.addProperty("bFaceEnrolled", r.q("bFaceEnrolled").isEmpty() ? "Y" : r.q("bFaceEnrolled"));
                JsonObject rec = StubBackend.GSON.toJsonTree(r.query).getAsJsonObject();
                rec.addProperty("receivedAt", now());
                st.getAsJsonArray("enrolments").add(rec);
                return okText(u);
            }
            default:
                throw new StubBackend.Fail(1, "UNKNOWN_ACTION");
        }
    }

    // ------------------------------------------------------------ visitors

    /** INB accessVisitor: CHECKIN moves PENDING to CHECKED_IN, CHECKOUT moves CHECKED_IN to CHECKED_OUT. */
    private JsonObject accessVisitor(StubBackend.Req r, JsonObject dev) {
        if (s(setting(dev), "entryType").isEmpty()) throw new StubBackend.Fail(1, "INVALID_HARDWARE");
        JsonObject v = null;
        for (JsonObject x : objs(b.arr("visitations"))) if (s(x, "ref").equals(r.q("sRef")) && !r.q("sRef").isEmpty()) v = x;
        if (v == null) throw new StubBackend.Fail(1, "INVALID_QRCODE");
        LocalDate today = LocalDate.now();
        if (!forDevice(v, dev) || (!s(v, "visitDate").isEmpty() && today.isBefore(LocalDate.parse(s(v, "visitDate"))))
                || (!s(v, "departDate").isEmpty() && today.isAfter(LocalDate.parse(s(v, "departDate"))))) {
            throw new StubBackend.Fail(1, "ACCESS_DENIAL");
        }
        boolean in = r.q("sType").equalsIgnoreCase("CHECKIN");
        String status = s(v, "status");
        boolean multiple = s(v, "visitType").equalsIgnoreCase("MULTIPLE");
        if (in ? !(status.equals(PENDING) || (multiple && status.equals(CHECKED_OUT))) : !status.equals(CHECKED_IN)) {
            throw new StubBackend.Fail(1, "INVALID_STATUS");
        }
        v.addProperty("status", in ? CHECKED_IN : CHECKED_OUT);
        JsonObject visitor = b.find("visitors", "visitorId", s(v, "visitorId"));
        log(dev, s(visitor, "name"), s(v, "unit"), in ? "CHECKIN" : "CHECKOUT").addProperty("visitationId", s(v, "visitationId"));
        JsonObject o = new JsonObject();
        o.addProperty("visitorName", s(visitor, "name"));
        o.addProperty("residentName", s(v, "hostName"));
        o.addProperty("unit", s(v, "unit"));
        return okText(o);
    }

    /** VMS addVisitorEntryLogQF: the kiosk reports CHECKIN, ENTRY, CHECKOUT or RECHECKOUT. */
    private JsonObject visitorLog(StubBackend.Req r, JsonObject dev) {
        JsonObject v = b.find("visitations", "visitationId", r.q("iVisitationId"));
        if (v == null || !forDevice(v, dev)) throw new StubBackend.Fail(1, "INVALID_VISITATION");
        String status = s(v, "status"), type = r.q("sAccessType").toUpperCase();
        String next;
        switch (type) {
            case "CHECKIN": next = status.equals(PENDING) ? CHECKED_IN : null; break;
            case "ENTRY": next = status.equals(CHECKED_IN) ? CHECKED_IN : null; break;
            case "CHECKOUT": next = status.equals(CHECKED_IN) ? CHECKED_OUT : null; break;
            case "RECHECKOUT": next = status.equals(CHECKED_OUT) && b(v, "checkOut") ? CHECKED_OUT : null; break;
            default: next = null;
        }
        if (next == null) throw new StubBackend.Fail(1, "INVALID_STATUS");
        v.addProperty("status", next);
        v.addProperty("last" + type.charAt(0) + type.substring(1).toLowerCase() + "Time", now());
        JsonObject visitor = b.find("visitors", "visitorId", s(v, "visitorId"));
        log(dev, s(visitor, "name"), s(v, "unit"), type).addProperty("visitationId", s(v, "visitationId"));
        return okText(visitorOut(v));
    }

    private JsonObject visitation(String ref, JsonObject dev) {
        for (JsonObject v : objs(b.arr("visitations"))) {
            if ((s(v, "ref").equals(ref) || s(v, "visitationId").equals(ref)) && !ref.isEmpty()) {
                if (!forDevice(v, dev)) throw new StubBackend.Fail(1, "NO_ACCESS");
                return v;
            }
        }
        throw new StubBackend.Fail(1, "INVALID_QRCODE");
    }

    private JsonObject visitorOut(JsonObject v) {
        JsonObject visitor = b.find("visitors", "visitorId", s(v, "visitorId"));
        JsonObject o = new JsonObject();
        o.addProperty("visitorId", s(v, "visitorId"));
        o.addProperty("visitationId", s(v, "visitationId"));
        o.addProperty("visitorName", s(visitor, "name"));
        for (String k : new String[]{"hostName", "officeId", "company", "unit", "visitType", "visitDate", "visitTime",
                "departDate", "departTime", "status"}) {
            o.addProperty(k, s(v, k));
        }
        o.addProperty("checkOut", b(v, "checkOut") ? "Y" : "N");
        return o;
    }

    // ------------------------------------------------------------ entry logs

    private JsonObject log(JsonObject dev, String name, String unit, String type) {
        JsonArray logs = st.getAsJsonArray("entryLogs");
        JsonObject log = new JsonObject();
        log.addProperty("recordId", logs.size() + 1);
        log.addProperty("mobileID", s(dev, "mobileID"));
        log.addProperty("name", name);
        log.addProperty("unit", unit);
        log.addProperty("accessType", type);
        log.addProperty("time", now());
        logs.add(log);
        return log;
    }

    /** The device's entry logs between sDateFrom and sDateTo ("yyyy-M-d[ HH:mm]") whose name or unit holds sKeyword. */
    private JsonArray history(StubBackend.Req r, JsonObject dev) {
        LocalDateTime from = bound(r.q("sDateFrom"), false), to = bound(r.q("sDateTo"), true);
        String key = r.q("sKeyword").trim().toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject log : objs(st.getAsJsonArray("entryLogs"))) {
            if (!s(log, "mobileID").equals(s(dev, "mobileID"))) continue;
            LocalDateTime t = Api.parseTime(s(log, "time"));
            if ((from != null && t.isBefore(from)) || (to != null && t.isAfter(to))) continue;
            if (!key.isEmpty() && !s(log, "name").toLowerCase().contains(key) && !s(log, "unit").toLowerCase().contains(key)) continue;
            JsonObject o = new JsonObject();
            if (itt) {
                o.addProperty("iRecordId", s(log, "recordId"));
                o.addProperty("sUserName", s(log, "name"));
                o.addProperty("sCreatedTime", s(log, "time"));
            } else {
                o.addProperty("name", s(log, "name"));
                o.addProperty("unit", s(log, "unit"));
                o.addProperty("time", s(log, "time").substring(0, 16));
            }
            out.add(o);
        }
        return out;
    }

    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{2}))?");

    private static LocalDateTime bound(String text, boolean end) {
        Matcher m = DATE.matcher(text);
        if (!m.find()) return null;
        LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        if (m.group(4) == null) return end ? d.atTime(23, 59, 59) : d.atStartOfDay();
        LocalDateTime t = d.atTime(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
        return end ? t.plusSeconds(59) : t;
    }

    // ------------------------------------------------------------ shapes

    /** The device's web setting; Lift and VISITATION_HOUR are sent as JSON strings, as the callers parse them. */
    private static JsonObject setting(JsonObject dev) {
        JsonObject set = dev.has("webSetting") ? dev.getAsJsonObject("webSetting").deepCopy() : new JsonObject();
        stringify(set);
        return set;
    }

    private static void stringify(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if ((e.getKey().equals("Lift") || e.getKey().equals("VISITATION_HOUR")) && e.getValue().isJsonArray()) {
                e.setValue(new JsonPrimitive(e.getValue().toString()));
            } else if (e.getValue().isJsonObject()) {
                stringify(e.getValue().getAsJsonObject());
            }
        }
    }

    /** Records without a mobileIDs list are for every device. */
    private static boolean forDevice(JsonObject record, JsonObject dev) {
        return !record.has("mobileIDs") || record.getAsJsonArray("mobileIDs").contains(new JsonPrimitive(s(dev, "mobileID")));
    }

    private JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty(itt ? "message" : "status", "success");
        o.add("data", data);
        return o;
    }

    private JsonObject okText(JsonElement data) {
        return ok(new JsonPrimitive(data.toString()));
    }
}
