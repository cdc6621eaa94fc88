// Stand-in for the other machines the app talks to (a door pad, a property office, a shop; none can be had): the
// server acts for their accounts. The pad answers the door protocol (custom notifications keyed "door") and places
// door calls; the property office posts notices (type 301) and sets owners (10); a shop moves order states (200-299).
// Also the files side of the backend: upload, the APK update list and the H5 bundle list.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

class Parties extends Api {
    /** Live door sessions by pad accid: {param, deviceId, deviceName, state ringing|answered|monitor, by, rejected}. */
    private final Map<String, JSONObject> calls = new HashMap<>();

    Parties(StubServer s) {
        super(s);
    }

    @Override
    void register(Map<String, StubServer.H> m) {
        m.put("upload", r -> {
            if (r.file == null && !r.p("file").isEmpty()) {
                try {
                    r.file = java.util.Base64.getMimeDecoder().decode(r.p("file"));
                } catch (IllegalArgumentException e) {
                    return fail("文件格式错误");
                }
            }
            if (r.file == null || r.file.length == 0) return fail("没有文件");
            return ok(s.saveFile(r.file, r.fileName));
        });
        m.put("rom/checkMobile", r -> {
            JSONArray list = new JSONArray();
            List<JSONObject> vs = db.rows("versions", x -> r.p("type").isEmpty() || x.getString("type") == null || r.p("type").equals(x.getString("type")));
            for (int i = vs.size() - 1; i >= 0; i--) { // newest first
                JSONObject v = vs.get(i);
                File f = v.getString("file") == null ? null : new File(s.romDir, v.getString("file"));
                list.add(obj("versionId", v.getString("id"), "version", v.getString("version"), "necessaryUpdate", v.getBooleanValue("necessaryUpdate"),
                        "fileSize", f != null && f.isFile() ? f.length() : 0L, "imageurl", f == null ? "" : s.baseUrl() + "rom/files/" + f.getName(),
                        "remark", v.getString("remark")));
            }
            JSONObject o = ok(list);
            o.put("infoList", list);
            o.put("remark", list.isEmpty() ? "" : list.getJSONObject(0).getString("remark"));
            return o;
        });
        m.put("themesRest/getThemesUpdate", r -> {
            JSONArray files = s.h5List();
            JSONObject o = ok(obj("updateJsonPath", s.baseUrl() + "themes/update.json", "themesPath", s.baseUrl() + "themes/",
                    "timeStamp", StubServer.md5bytes(files.toJSONString().getBytes(StandardCharsets.UTF_8))));
            o.put("totalSize", files.size());
            return o;
        });
    }

    boolean actsFor(String accid) {
        JSONObject m = byAccid(accid);
        return m != null && ("pad".equals(m.getString("memberType")) || "property".equals(m.getString("memberType"))
                || "shop".equals(m.getString("memberType")));
    }

    /** An item addressed to an acted-for account: kept in its inbox; door commands get the pad's answer. */
    void receive(String from, String to, String kind, String body) {
        db.insert("inbox", obj("accid", to, "from", from, "kind", kind, "body", body, "time", System.currentTimeMillis()));
        if (!"notify".equals(kind) || !"pad".equals(byAccid(to).getString("memberType"))) return;
        JSONObject c = parse(body);
        if (c != null && c.get("content") instanceof String && parse(c.getString("content")) != null) c = parse(c.getString("content"));
        else if (c != null && c.get("content") instanceof JSONObject && !c.containsKey("door")) c = c.getJSONObject("content");
        if (c != null && c.containsKey("door")) door(to, from, c.getString("door"), c);
    }

    private static JSONObject parse(String s) {
        try {
            Object o = JSON.parse(s);
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject device(String padAccid, String name) {
        List<JSONObject> ds = db.rows("devices", "padAccid", padAccid);
        for (JSONObject d : ds) if (d.getString("name").equals(name) || d.getString("device").equals(name)) return d;
        return name == null || name.isEmpty() ? (ds.isEmpty() ? null : ds.get(0)) : null;
    }

    private static JSONObject msg(int door) {
        return obj("door", door);
    }

    private JSONObject ready(JSONObject call) {
        JSONObject d = db.get("devices", call.getString("deviceId"));
        return obj("door", 4, "param", call.getLongValue("param"), "ip_address", d.getString("ip"), "timeout", d.getString("timeout"));
    }

    /** The pad's answer to one door command (DeviceApi's codes 1, 2, 5, 7, 8) from a member of its family. */
    private void door(String pad, String from, String cmd, JSONObject c) {
        JSONObject fam = familyOfPad(pad), who = byAccid(from);
        if (fam == null || who == null || link(fam.getString("id"), who.getString("id")) == null) return; // strangers get no answer
        JSONObject call = calls.get(pad);
        switch (cmd) {
            case "8": {
                JSONArray list = new JSONArray();
                for (JSONObject d : db.rows("devices", "padAccid", pad)) {
                    list.add(pick(d, "device", "name", "ip", "tag", "duplex", "imgPic", "audio_bits_per_sample", "audio_channel", "audio_sample_rate"));
                }
                note(pad, from, obj("door", 8, "content", list.toJSONString()));
                return;
            }
            case "5": { // watch a door unit
                JSONObject d = device(pad, c.getString("name"));
                if (d == null || call != null) {
                    note(pad, from, msg(3)); // busy, or no such unit
                    return;
                }
                call = newCall(d, "monitor");
                call.put("by", from);
                calls.put(pad, call);
                note(pad, from, ready(call));
                return;
            }
            case "1": // answer the ringing call
                if (call == null) {
                    note(pad, from, msg(2));
                } else if (!"ringing".equals(call.getString("state"))) {
                    note(pad, from, from.equals(call.getString("by")) ? ready(call) : msg(1));
                } else {
                    call.put("state", "answered");
                    call.put("by", from);
                    note(pad, from, ready(call));
                    for (JSONObject mm : membersOf(fam.getString("id"))) {
                        if (!from.equals(mm.getString("accid"))) note(pad, mm.getString("accid"), msg(1));
                    }
                }
                return;
            case "7": { // open the door: only for the member holding the call
                boolean ok = call != null && from.equals(call.getString("by"));
                if (ok) db.insert("unlocks", obj("padAccid", pad, "by", from, "device", call.getString("deviceName"), "time", System.currentTimeMillis()));
                note(pad, from, obj("door", 7, "unlock", ok));
                return;
            }
            case "2": { // hang up the call held, or decline a ringing one
                String param = c.getString("param");
                if (call == null || param != null && !param.isEmpty() && !param.equals(call.getString("param"))) return;
                if (from.equals(call.getString("by"))) {
                    calls.remove(pad);
                } else if ("ringing".equals(call.getString("state"))) {
                    JSONArray rej = call.getJSONArray("rejected");
                    if (!rej.contains(from)) rej.add(from);
                    if (rej.size() >= membersOf(fam.getString("id")).size()) calls.remove(pad);
                }
                return;
            }
            default:
        }
    }

    private JSONObject newCall(JSONObject d, String state) {
        return obj("param", ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE), "deviceId", d.getString("id"),
                "deviceName", d.getString("name"), "state", state, "rejected", new JSONArray());
    }

    long padCall(String padAccid, String deviceName) {
        JSONObject fam = familyOfPad(padAccid), d = device(padAccid, deviceName);
        if (fam == null || d == null) throw new IllegalArgumentException("no pad " + padAccid + " or door unit " + deviceName);
        if (calls.containsKey(padAccid)) throw new IllegalStateException("the pad is busy");
        JSONObject call = newCall(d, "ringing");
        calls.put(padAccid, call);
        db.insert("visitors", obj("homeId", fam.getString("id"), "device", d.getString("name"), "photoUrl", d.getString("imgPic"),
                "time", System.currentTimeMillis()));
        JSONObject o = obj("door", 0, "accid", padAccid, "from", d.getString("name"), "ip_address", d.getString("ip"),
                "param", call.getLongValue("param"));
        o.putAll(pick(d, "imgPic", "duplex", "timeout", "audio_bits_per_sample", "audio_channel", "audio_sample_rate"));
        for (JSONObject mm : membersOf(fam.getString("id"))) note(padAccid, mm.getString("accid"), o);
        return call.getLongValue("param");
    }

    void padHangup(String padAccid) {
        JSONObject fam = familyOfPad(padAccid);
        if (calls.remove(padAccid) == null || fam == null) return;
        for (JSONObject mm : membersOf(fam.getString("id"))) note(padAccid, mm.getString("accid"), msg(2));
    }

    void padAlarm(String padAccid, int status, String name, String value) {
        JSONObject fam = familyOfPad(padAccid);
        if (fam == null) throw new IllegalArgumentException("no pad " + padAccid);
        JSONObject o = obj("door", 101, "content", obj("status", status, "name", name, "value", value));
        for (JSONObject mm : membersOf(fam.getString("id"))) note(padAccid, mm.getString("accid"), o);
    }

    /** The pad adds (106) or removes (105) a member of its room. */
    void padRoom(String padAccid, String memberId, boolean join) {
        JSONObject f = familyOfPad(padAccid), m = member(memberId);
        if (f == null || m == null) throw new IllegalArgumentException("no pad " + padAccid + " or member " + memberId);
        if (join) {
            join(f.getString("id"), memberId, "2");
            befriend(byAccid(padAccid).getString("id"), memberId);
        } else if (link(f.getString("id"), memberId) != null) {
            db.remove("familyMembers", link(f.getString("id"), memberId));
        }
        note(padAccid, m.getString("accid"), obj("type", join ? "106" : "105", "homeId", f.getString("id"), "familyInfo", familyInfo(f),
                "content", (join ? "您已加入" : "您已被移出") + f.getString("nickName")));
    }

    /** The property office makes memberId the owner of homeId (type 10 to the new owner). */
    void setOwner(String homeId, String memberId) {
        JSONObject f = db.get("families", homeId), m = member(memberId);
        if (f == null || m == null) throw new IllegalArgumentException("no family " + homeId + " or member " + memberId);
        JSONObject l = join(homeId, memberId, "1");
        for (String k : PERMS) l.put(k, "1");
        l.put("typeId", "1");
        f.put("ownerId", memberId);
        JSONObject pad = byAccid(f.getString("padAccid"));
        if (pad != null) befriend(pad.getString("id"), memberId);
        JSONObject c = community(f.getString("communityId"));
        note(c == null ? "" : c.getString("propertyAccid"), m.getString("accid"), obj("type", "10", "homeId", homeId, "initiator", vo(m),
                "familyInfo", familyInfo(f), "content", "您已成为" + f.getString("nickName") + "的业主"));
    }

    JSONObject postNotice(String communityId, String title, String text) {
        JSONObject c = community(communityId);
        if (c == null) throw new IllegalArgumentException("no community " + communityId);
        JSONObject prop = byAccid(c.getString("propertyAccid"));
        JSONObject pm = db.insert("propertyMessages", obj("communityId", communityId, "title", title, "pureText", text, "content", text,
                "img", c.getString("photoUrl"), "links", "", "createDate", System.currentTimeMillis()));
        JSONObject pi = pick(prop, "accid", "mobile", "nickName", "headImage");
        pi.put("imgPic", pi.getString("headImage"));
        JSONObject n = obj("type", "301", "propertyInformation", pi, "contents", obj("messageId", pm.getString("id"), "title", title,
                "content", text, "links", "", "img", pm.getString("img"), "communityId", communityId, "communityName", c.getString("name")));
        for (JSONObject f : db.rows("families", "communityId", communityId)) {
            for (JSONObject l : db.rows("familyMembers", "homeId", f.getString("id"))) {
                JSONObject mm = member(l.getString("memberId"));
                if (mm != null && "1".equals(l.getString("isConnProperty"))) note(pi.getString("accid"), mm.getString("accid"), n);
            }
        }
        return pm;
    }

    JSONObject moveOrder(String idOrNo, int status) {
        JSONObject o = db.get("orders", idOrNo);
        if (o == null) o = db.find("orders", "orderNo", idOrNo);
        if (o == null) throw new IllegalArgumentException("no order " + idOrNo);
        o.put("orderStatus", status);
        if ("charge".equals(o.getString("kind"))) return o;
        JSONObject first = o.getJSONArray("items").getJSONObject(0);
        JSONObject msg = db.insert("orderMessages", obj("buyerAccid", o.getString("buyerAccid"), "sellerAccid", o.getString("sellerAccid"),
                "orderId", o.getString("id"), "orderNumber", o.getString("orderNo"),
                "title", o.getString("shopName") + " " + first.getString("shopProductName") + (o.getJSONArray("items").size() > 1 ? "等" : ""),
                "img", first.getString("shopProductImg"), "buyerMessage", Shop.stateText(status), "orderStatus", status, "createDate", now()));
        note(o.getString("sellerAccid"), o.getString("buyerAccid"), obj("type", String.valueOf(200 + Math.min(status, 99)), "orderInfo", msg.clone()));
        return o;
    }
}
