// Stand-in for the app's backend (no such server can be had): accounts. Register, login, SMS codes (written to
// stdout, which stands in for the SMS), passwords, profiles and the pay password.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Accounts extends Api {
    static final long CAPTCHA_MS = 10 * 60 * 1000;
    private final SecureRandom random = new SecureRandom();

    Accounts(StubServer s) {
        super(s);
    }

    @Override
    void register(Map<String, StubServer.H> m) {
        m.put("familyMemberRest/sendCaptcha", this::sendCaptcha);
        m.put("familyMemberRest/checkCaptcha", this::checkCaptcha);
        m.put("familyMemberRest/register", this::registerMember);
        m.put("familyMemberRest/login", this::login);
        m.put("familyMemberRest/changePassword", this::changePassword);
        m.put("familyMemberRest/updateMember", this::updateMember);
        m.put("familyMemberRest/getUserByAccId", this::getUserByAccId);
        m.put("familyMemberRest/logOut", this::logOut);
        m.put("familyMemberRest/payPwdIsSet", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            if (me == null) return fail("用户不存在");
            if (me.getString("payPass") == null || me.getString("payPass").isEmpty()) return fail("未设置支付密码", 9107);
            return ok(true);
        });
        m.put("payPwdIsSet", r -> {
            JSONObject me = member(r.p("id"));
            boolean set = me != null && me.getString("payPass") != null && !me.getString("payPass").isEmpty();
            return obj("success", set, "errorCode", me == null ? "9001" : set ? "" : "9006", "msg", me == null ? "用户不存在" : set ? "已设置" : "未设置支付密码");
        });
        m.put("familyMemberRest/setPaymentPassword", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            if (me == null) return fail("用户不存在");
            if (!r.p("payPass").matches("\\d{6}")) return fail("支付密码须为6位数字");
            me.put("payPass", r.p("payPass"));
            return ok("支付密码设置成功");
        });
        m.put("familyMemberRest/validatePayPwd", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            if (me == null) return fail("用户不存在");
            if (!r.p("payPass").equals(me.getString("payPass"))) {
                JSONObject o = fail("支付密码错误");
                o.put("content", "支付密码错误");
                return o;
            }
            return ok("验证成功");
        });
    }

    private String key(StubServer.Req r) {
        return r.p("mobile") + "/" + (r.p("scene").isEmpty() ? "register" : r.p("scene"));
    }

    private JSONObject sendCaptcha(StubServer.Req r) {
        String mobile = r.p("mobile");
        if (!mobile.matches("1\\d{10}")) return fail("手机号码格式不正确");
        boolean known = byMobile(mobile) != null;
        if ("register".equals(r.p("scene")) && known) return fail("该手机号已注册");
        if (!"register".equals(r.p("scene")) && !known) return fail("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        JSONObject c = db.find("captchas", "key", key(r));
        if (c == null) c = db.insert("captchas", obj("key", key(r)));
        c.put("code", code);
        c.put("time", System.currentTimeMillis());
        c.put("checked", false);
        System.out.println("stubserver: SMS to " + mobile + " (" + r.p("scene") + "): captcha " + code);
        return ok("验证码已发送");
    }

    /** The captcha row if the code matches and is fresh. */
    private JSONObject captcha(StubServer.Req r) {
        JSONObject c = db.find("captchas", "key", key(r));
        if (c == null || !r.p("captcha").equals(c.getString("code"))
                || System.currentTimeMillis() - c.getLongValue("time") > CAPTCHA_MS) return null;
        return c;
    }

    private JSONObject checkCaptcha(StubServer.Req r) {
        JSONObject c = captcha(r);
        if (c == null) return fail("验证码错误或已过期");
        c.put("checked", true);
        return ok(true);
    }

    private JSONObject registerMember(StubServer.Req r) {
        String mobile = r.p("mobile");
        if (byMobile(mobile) != null) return fail("该手机号已注册");
        JSONObject c = db.find("captchas", "key", mobile + "/register");
        if (c == null || !c.getBooleanValue("checked")) return fail("请先验证手机号");
        if (r.p("password").length() < 6) return fail("密码至少6位");
        if (r.p("nickName").isEmpty()) return fail("请填写昵称");
        db.remove("captchas", c);
        String id = db.newId();
        JSONObject me = db.insert("members", obj("id", id, "mobile", mobile, "password", r.p("password"), "nickName", r.p("nickName"),
                "headImage", r.p("headImg"), "accid", "m" + id, "token", UUID.randomUUID().toString().replace("-", ""), "memberType", "member",
                "balance", "0.00", "point", "0", "payPass", ""));
        return ok(vo(me));
    }

    private JSONObject login(StubServer.Req r) {
        JSONObject me = byMobile(r.p("mobile"));
        if (me == null || !"member".equals(me.getString("memberType"))) return fail("该手机号未注册");
        if (!r.p("password").equals(me.getString("password"))) return fail("密码错误");
        me.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
        me.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
        me.put("appkey", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        me.put("deviceType", r.p("deviceType"));
        me.put("osType", r.p("osType"));
        JSONObject o = pick(me, "id", "accid", "token", "mobile", "nickName", "headImage", "appkey", "accessToken", "sessionId", "point", "memberType");
        StringBuilder owned = new StringBuilder();
        List<JSONObject> fams = familiesOf(me.getString("id"));
        for (JSONObject f : fams) {
            if (me.getString("id").equals(f.getString("ownerId"))) owned.append(owned.length() > 0 ? "," : "").append(f.getString("nickName"));
        }
        JSONObject first = fams.isEmpty() ? null : fams.get(0);
        JSONObject c = first == null ? null : community(first.getString("communityId"));
        String cid = first == null ? "" : first.getString("communityId");
        o.putAll(obj("memberId", me.getString("id"), "familyMemberId", me.getString("id"), "familyManageStr", owned.toString(),
                "isOwner", owned.length() > 0 ? "true" : "false", "tourist", fams.isEmpty() ? "true" : "false", "homeId", first == null ? "" : first.getString("id"),
                "neighborhoodId", cid, "communityId", cid, "communityName", c == null ? "" : c.getString("name")));
        JSONObject answer = ok(o);
        JSONArray communities = new JSONArray(); // top level: the communities of the member's families
        for (JSONObject f : fams) {
            JSONObject fc = community(f.getString("communityId"));
            if (fc != null && !communities.contains(fc)) communities.add(fc);
        }
        answer.put("communityModelList", communities);
        return answer;
    }

    private JSONObject changePassword(StubServer.Req r) {
        JSONObject me = byMobile(r.p("mobile"));
        if (me == null) return fail("该手机号未注册");
        JSONObject c = captcha(r);
        if (c == null) return fail("验证码错误或已过期");
        if (r.p("password").length() < 6) return fail("密码至少6位");
        db.remove("captchas", c);
        me.put("password", r.p("password"));
        return ok(true);
    }

    private JSONObject updateMember(StubServer.Req r) {
        JSONObject me = member(r.p("familyMemberId"));
        if (me == null) me = byAccid(r.p("accId"));
        if (me == null) return fail("用户不存在");
        if (!r.p("nickName").isEmpty()) me.put("nickName", r.p("nickName"));
        if (!r.p("headImage").isEmpty()) me.put("headImage", r.p("headImage"));
        return ok(vo(me));
    }

    private JSONObject getUserByAccId(StubServer.Req r) {
        JSONObject m = byAccid(r.p("accId"));
        if (m == null) return fail("用户不存在");
        JSONObject o = vo(m);
        o.put("friendNickName", m.getString("nickName"));
        o.put("isFree", false);
        JSONObject f = "pad".equals(m.getString("memberType")) ? familyOfPad(m.getString("accid")) : null;
        if (f == null) {
            List<JSONObject> fams = familiesOf(m.getString("id"));
            if (!fams.isEmpty()) f = fams.get(0);
        } else {
            o.put("id", f.getString("id")); // a pad's id is its family's (the chat reads it as homeId)
            o.put("isFree", f.getBooleanValue("isFree"));
        }
        JSONObject c = community(f != null ? f.getString("communityId") : m.getString("communityId"));
        o.put("homeId", f == null ? "" : f.getString("id"));
        o.put("homeNickName", f == null ? "" : f.getString("nickName"));
        o.put("houseNo", f == null ? "" : f.getString("houseNo"));
        o.put("communityName", c == null ? "" : c.getString("name"));
        return ok(o);
    }

    private JSONObject logOut(StubServer.Req r) {
        for (JSONObject m : db.rows("members", "appkey", r.p("appKey"))) {
            m.remove("accessToken");
            m.remove("sessionId");
            m.remove("appkey");
            s.relay.logout(m.getString("accid"), null);
        }
        return ok(true);
    }
}
