// Stand-in for the app's backend (no such server can be had): shared helpers of the handler groups: answers in the
// app's {result, content, msg|message, code} form, lookups of members, families and friendships, and their views.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

abstract class Api {
    final StubServer s;
    final Store db;

    Api(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    abstract void register(Map<String, StubServer.H> m);

    /** An ordered object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The named fields of src (missing ones as null). */
    static JSONObject pick(JSONObject src, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) o.put(k, src == null ? null : src.get(k));
        return o;
    }

    static final String[] PERMS = {"isPadShow", "isLiving", "isConnProperty", "isMessage"};

    /** Puts memberId in family homeId with all permissions on (or answers the existing link). */
    JSONObject join(String homeId, String memberId, String typeId) {
        JSONObject l = link(homeId, memberId);
        if (l == null) {
            l = db.insert("familyMembers", obj("homeId", homeId, "memberId", memberId, "typeId", typeId));
            for (String k : PERMS) l.put(k, "1");
        }
        return l;
    }

    static JSONObject ok(Object content) {
        return obj("result", true, "content", content, "code", 200, "msg", "成功", "message", "成功");
    }

    static JSONObject fail(String msg) {
        return fail(msg, 500);
    }

    static JSONObject fail(String msg, int code) {
        return obj("result", false, "code", code, "msg", msg, "message", msg);
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    JSONObject member(String id) {
        return id == null || id.isEmpty() ? null : db.get("members", id);
    }

    JSONObject byAccid(String accid) {
        return accid == null || accid.isEmpty() ? null : db.find("members", "accid", accid);
    }

    JSONObject byMobile(String mobile) {
        return mobile == null || mobile.isEmpty() ? null : db.find("members", "mobile", mobile);
    }

    /** The family whose pad has this accid. */
    JSONObject familyOfPad(String padAccid) {
        return padAccid == null || padAccid.isEmpty() ? null : db.find("families", "padAccid", padAccid);
    }

    JSONObject link(String homeId, String memberId) {
        for (JSONObject l : db.rows("familyMembers", "homeId", homeId)) {
            if (memberId.equals(l.getString("memberId"))) return l;
        }
        return null;
    }

    List<JSONObject> familiesOf(String memberId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("familyMembers", "memberId", memberId)) {
            JSONObject f = db.get("families", l.getString("homeId"));
            if (f != null) out.add(f);
        }
        return out;
    }

    /** Members of a family (people, not its pad). */
    List<JSONObject> membersOf(String homeId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("familyMembers", "homeId", homeId)) {
            JSONObject m = member(l.getString("memberId"));
            if (m != null) out.add(m);
        }
        return out;
    }

    boolean shareFamily(String a, String b) {
        for (JSONObject f : familiesOf(a)) if (link(f.getString("id"), b) != null) return true;
        return false;
    }

    JSONObject friendship(String a, String b) {
        for (JSONObject f : db.rows("friendships", "memberId", a)) if (b.equals(f.getString("friendId"))) return f;
        for (JSONObject f : db.rows("friendships", "memberId", b)) if (a.equals(f.getString("friendId"))) return f;
        return null;
    }

    boolean friends(String a, String b) {
        JSONObject f = friendship(a, b);
        return f != null && "agree".equals(f.getString("state"));
    }

    /** Makes or completes an accepted friendship between two members. */
    JSONObject befriend(String a, String b) {
        JSONObject f = friendship(a, b);
        if (f == null) f = db.insert("friendships", obj("memberId", a, "friendId", b, "postScript", "", "createDate", now()));
        f.put("state", "agree");
        return f;
    }

    JSONObject community(String id) {
        return id == null ? null : db.get("communities", id);
    }

    /** A member as most lists show it. */
    JSONObject vo(JSONObject m) {
        JSONObject o = pick(m, "id", "familyMemberId", "accid", "nickName", "headImage", "memberType", "mobile");
        o.put("familyMemberId", o.get("id"));
        return o;
    }

    JSONObject communityVo(JSONObject c) {
        JSONObject o = pick(c, "id", "name", "street", "photoUrl");
        JSONObject p = c == null ? null : byAccid(c.getString("propertyAccid"));
        if (p != null) {
            JSONObject u = pick(p, "nickName", "headImage", "accid");
            u.put("propertyInfoMobile", p.getString("mobile"));
            o.put("propertyInfoVo", obj("propertyUserVo", u));
        } else if (c != null) {
            o.put("propertyInfoVo", new JSONObject()); // a community without a property office
        }
        return o;
    }

    /** A family as FamilyBean reads it, seen by member memberId; its familyMemberId is the family's own account's (its indoor unit's). */
    JSONObject familyVo(JSONObject f, String memberId) {
        JSONObject o = familyInfo(f), account = byAccid(f.getString("padAccid"));
        o.putAll(obj("headImage", f.getString("headImage"), "isFree", f.getBooleanValue("isFree"), "familyMemberId", account == null ? "" : account.getString("id"),
                "isOwner", memberId.equals(f.getString("ownerId")), "communityId", f.getString("communityId"),
                "neighborhoodId", f.getString("communityId"), "communityVo", communityVo(community(f.getString("communityId")))));
        return o;
    }

    /** The family object that notifications carry (the notice dialogs and the family picture page read it). */
    JSONObject familyInfo(JSONObject f) {
        JSONObject owner = member(f.getString("ownerId"));
        return obj("id", f.getString("id"), "nickName", f.getString("nickName"), "accid", f.getString("padAccid"),
                "ownerAccid", owner == null ? "" : owner.getString("accid"), "ownerName", owner == null ? "" : owner.getString("nickName"),
                "ownerHeadImage", owner == null ? "" : owner.getString("headImage"), "houseNo", f.getString("houseNo"),
                "headImage", f.getString("headImage"), "communityVo", communityVo(community(f.getString("communityId"))));
    }

    /** Sends a custom notification of the app's protocol (we hold the data lock already). */
    void note(String fromAccid, String toAccid, JSONObject content) {
        if (toAccid == null || toAccid.isEmpty()) return;
        JSONObject body = new JSONObject();
        body.put("content", com.alibaba.fastjson.JSON.toJSONString(content, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
        s.deliver(fromAccid, toAccid, "notify", body.toJSONString());
    }

    static JSONArray arr(List<JSONObject> l) {
        return new JSONArray(new ArrayList<Object>(l));
    }

    static String money(double d) {
        return String.format("%.2f", d);
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void picture(File f, int seed) {
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.9f));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            javax.imageio.ImageIO.write(img, "png", f);
        } catch (Throwable e) {
            System.out.println("stubserver: no picture " + f + ": " + e);
        }
    }

    /** Seed rows name images as "files/NAME.png": draw a plain square for each and give the full URL. */
    static void seedImages(StubServer s) {
        String[] keys = {"headImage", "photoUrl", "imgPic", "img", "images"};
        for (String t : new String[]{"members", "families", "communities", "devices", "shops", "products", "shopTypes", "boards",
                "visitors", "messageBoards", "propertyMessages"}) {
            for (JSONObject r : s.db.rows(t, null)) {
                for (String k : keys) {
                    String v = r.getString(k);
                    if (v == null || !v.startsWith("files/")) continue;
                    StringBuilder out = new StringBuilder();
                    for (String one : v.split(",")) {
                        File f = new File(s.filesDir, one.substring(6));
                        if (!f.exists()) picture(f, one.hashCode());
                        out.append(out.length() > 0 ? "," : "").append(s.baseUrl()).append(one);
                    }
                    r.put(k, out.toString());
                }
            }
        }
    }
}
