// Stand-in for the app's backend (no such server can be had): families, their members and permissions, visitor
// history, friends and neighbours; events send the app's custom notifications (types 1, 2, 5, 6, 7, 9 and "id").
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Families extends Api {
    Families(StubServer s) {
        super(s);
    }

    @Override
    void register(Map<String, StubServer.H> m) {
        m.put("friendShipRest/getContacts", this::getContacts);
        m.put("getFamilyInfoById", this::getFamilyInfoById);
        m.put("familyInfoRest/getNewFamilyMembers", this::getNewFamilyMembers);
        m.put("familyInfoRest/setFamilyHeadImg", r -> {
            JSONObject f = family(r);
            if (f == null) return fail("家庭不存在");
            f.put("headImage", r.p("headImg"));
            tellFamily(f, f.getString("padAccid"), obj("id", f.getString("id"), "headImage", f.getString("headImage")));
            return ok(true);
        });
        m.put("familyInfoRest/signOutFamily", r -> {
            JSONObject f = family(r), me = member(r.p("familyMemberId"));
            if (f == null || me == null || link(f.getString("id"), me.getString("id")) == null) return fail("您不是该家庭成员");
            if (me.getString("id").equals(f.getString("ownerId"))) return fail("业主不能退出家庭");
            removeMember(f, me, me);
            return ok(true);
        });
        m.put("familyInfoRest/joinHome", r -> { // a "type=joinHome&homeId=..." link
            JSONObject f = family(r), me = member(r.p("familyMemberId"));
            if (me == null) me = byAccid(r.p("accId"));
            if (f == null || me == null) return fail("家庭不存在");
            if (link(f.getString("id"), me.getString("id")) != null) return fail("您已是该家庭成员");
            join(f.getString("id"), me.getString("id"), "2");
            JSONObject pad = byAccid(f.getString("padAccid"));
            if (pad != null) befriend(pad.getString("id"), me.getString("id"));
            tellFamily(f, f.getString("padAccid"), joined(f, me, me));
            return ok(familyVo(f, me.getString("id")));
        });
        m.put("familyInfoRest/getHomePermissions", this::getHomePermissions);
        m.put("familyInfoRest/setHomePermissions", this::setHomePermissions);
        m.put("familyInfoRest/sendApplyPermissions", this::sendApplyPermissions);
        m.put("familyInfoRest/getPropertyPermission", r -> {
            JSONArray out = new JSONArray();
            for (String id : r.p("familyInfoIds").split(",")) {
                if (id.trim().isEmpty()) continue;
                JSONObject l = link(id.trim(), r.p("familyMemberId"));
                out.add(obj("familyInfoId", id.trim(), "isConnProperty", l != null && "1".equals(l.getString("isConnProperty"))));
            }
            return ok(out);
        });
        m.put("familyInfoRest/getVisitorHistory", r -> {
            JSONArray out = new JSONArray();
            for (Object o : Store.page(db.rows("visitors", "homeId", r.p("homeId")), r.p("sortId"), r.i("pageSize", 10))) {
                JSONObject v = (JSONObject) o;
                out.add(obj("id", v.getString("id"), "visitTime", fmt(v.getLongValue("time")), "photoUrl", v.getString("photoUrl"),
                        "device", v.getString("device")));
            }
            return ok(out);
        });
        m.put("friendShipRest/findFriends", this::findFriends);
        m.put("friendShipRest/getNewContactList", this::getNewContactList);
        m.put("friendShipRest/applyAddFriends", this::applyAddFriends);
        m.put("friendShipRest/agreeAddFriends", this::agreeAddFriends);
        m.put("friendShipRest/removeFriends", r -> {
            JSONObject f = db.get("friendships", r.p("friendShipId"));
            if (f == null) return fail("好友关系不存在");
            db.remove("friendships", f);
            return ok(true);
        });
        m.put("friendShipRest/delContact", r -> { // drops a row of the new-contacts list
            JSONObject f = db.get("friendships", r.p("friendShipId"));
            if (f == null) return fail("记录不存在");
            // hidden for the user: the shared params carry the familyMemberId of the list's own request
            if ("agree".equals(f.getString("state"))) f.put("hiddenFor", r.p("familyMemberId"));
            else db.remove("friendships", f);
            return ok(true);
        });
        m.put("friendShipRest/contactRemarkSetting", r -> {
            JSONObject f = db.get("friendships", r.p("friendShipId"));
            if (f == null) return fail("好友关系不存在");
            // the remark is the asking side's: the shared params carry its familyMemberId (UserInfoActivity, which opens
            // the contact's settings, leaves the user's own there)
            boolean other = r.p("familyMemberId").equals(f.getString("friendId"));
            f.put(other ? "remarkB" : "remarkA", r.p("remark"));
            return ok(true);
        });
        m.put("friendShipRest/toReportTheContact", r -> {
            JSONObject fs = db.get("friendships", r.p("beApersonMemberId")); // the contact screens send their friendShipId
            String reported = fs == null ? r.p("beApersonMemberId")
                    : fs.getString(r.p("informantMemberId").equals(fs.getString("memberId")) ? "friendId" : "memberId");
            if (member(reported) == null) return fail("被举报人不存在");
            if (r.p("content").isEmpty()) return fail("请填写举报内容");
            db.insert("reports", obj("informantMemberId", r.p("informantMemberId"), "beApersonMemberId", reported,
                    "content", r.p("content"), "createDate", now()));
            return ok(true);
        });
        m.put("friendShipRest/isPadFriends", r -> {
            JSONObject pad = byAccid(r.p("padAccId")), other = byAccid(r.p("otherAccId"));
            if (other == null) return fail("用户不存在");
            if (pad != null) return ok(friends(pad.getString("id"), other.getString("id")));
            // no pad named: a friend of a pad of the asking member's families
            for (JSONObject f : familiesOf(r.p("familyMemberId"))) {
                JSONObject p = byAccid(f.getString("padAccid"));
                if (p != null && friends(p.getString("id"), other.getString("id"))) return ok(true);
            }
            return ok(false);
        });
        m.put("communityRest/getCommunityNeighbour", r -> {
            Map<String, JSONObject> seen = new LinkedHashMap<>();
            for (JSONObject f : db.rows("families", "communityId", r.p("communityId"))) {
                for (JSONObject mm : membersOf(f.getString("id"))) {
                    if (!mm.getString("id").equals(r.p("familyMemberId"))) seen.put(mm.getString("id"), vo(mm));
                }
            }
            return ok(Store.page(new ArrayList<>(seen.values()), r.p("sortId"), r.i("pageSize", 20)));
        });
    }

    private JSONObject family(StubServer.Req r) {
        JSONObject f = db.get("families", r.p("homeId"));
        return f != null ? f : familyOfPad(r.p("familyAccId"));
    }

    /** A friend as ContactBean reads it, seen by me. */
    private JSONObject contactRow(JSONObject f, JSONObject me, JSONObject other) {
        JSONObject o = vo(other);
        String remark = f.getString(me.getString("id").equals(f.getString("memberId")) ? "remarkA" : "remarkB");
        remark = remark == null ? "" : remark;
        JSONObject fam = "pad".equals(other.getString("memberType")) ? familyOfPad(other.getString("accid")) : null;
        if (fam == null) {
            List<JSONObject> l = familiesOf(other.getString("id"));
            fam = l.isEmpty() ? null : l.get(0);
        }
        JSONObject c = community(fam == null ? other.getString("communityId") : fam.getString("communityId"));
        o.putAll(obj("id", f.getString("id"), "friendShipId", f.getString("id"), "primitive", other.getString("nickName"), "remark", remark,
                "nickName", remark.isEmpty() ? other.getString("nickName") : remark, "friendMobile", other.getString("mobile"), "isMyContact", "1",
                "homeId", fam == null ? "" : fam.getString("id"), "homeNickName", fam == null ? "" : fam.getString("nickName"),
                "communityName", c == null ? "" : c.getString("name"), "neighborhoodId", c == null ? "" : c.getString("id")));
        return o;
    }

    private JSONObject getContacts(StubServer.Req r) {
        JSONObject me = member(r.p("familyMemberId"));
        if (me == null) return fail("用户不存在");
        String id = me.getString("id");
        JSONArray contacts = new JSONArray();
        for (JSONObject f : db.rows("friendships", x -> "agree".equals(x.getString("state"))
                && (id.equals(x.getString("memberId")) || id.equals(x.getString("friendId"))))) {
            JSONObject other = member(id.equals(f.getString("memberId")) ? f.getString("friendId") : f.getString("memberId"));
            if (other != null) contacts.add(contactRow(f, me, other));
        }
        JSONArray fams = new JSONArray();
        for (JSONObject f : familiesOf(id)) fams.add(familyVo(f, id));
        return ok(obj("familyInfo", fams, "contacts", contacts));
    }

    private JSONObject getFamilyInfoById(StubServer.Req r) {
        JSONObject f = db.get("families", r.p("homeId"));
        if (f == null) return fail("家庭不存在");
        JSONObject c = community(f.getString("communityId")), owner = member(f.getString("ownerId"));
        JSONObject o = familyInfo(f);
        o.putAll(obj("communityId", f.getString("communityId"), "imgPic", f.getString("headImage"), "street", c == null ? "" : c.getString("street"),
                "name", c == null ? "" : c.getString("name"), "mobile", owner == null ? "" : owner.getString("mobile")));
        return ok(o);
    }

    private JSONObject getNewFamilyMembers(StubServer.Req r) {
        JSONObject f = db.get("families", r.p("homeId"));
        if (f == null) return fail("家庭不存在");
        Map<String, JSONArray> groups = new LinkedHashMap<>(); // the people by their type in the family, in the types' order
        for (JSONObject t : db.rows("familyTypes", null)) groups.put(t.getString("name"), new JSONArray());
        JSONArray pads = new JSONArray();
        for (JSONObject mm : membersOf(f.getString("id"))) {
            JSONObject type = db.get("familyTypes", link(f.getString("id"), mm.getString("id")).getString("typeId"));
            JSONObject o = vo(mm);
            o.putAll(obj("isOwner", mm.getString("id").equals(f.getString("ownerId")), "isFree", f.getBooleanValue("isFree"),
                    "typeName", type == null ? "" : type.getString("name")));
            groups.computeIfAbsent(type == null ? "家庭成员" : type.getString("name"), k -> new JSONArray()).add(o);
        }
        JSONObject pad = byAccid(f.getString("padAccid"));
        if (pad != null) {
            JSONObject o = vo(pad);
            o.putAll(obj("isOwner", false, "isFree", f.getBooleanValue("isFree")));
            pads.add(o);
        }
        JSONArray out = new JSONArray();
        groups.forEach((name, people) -> {
            if (!people.isEmpty()) out.add(obj("groupName", name, "directoryList", people));
        });
        out.add(obj("groupName", "室内机", "directoryList", pads));
        return ok(out);
    }

    private void tellFamily(JSONObject f, String fromAccid, JSONObject content) {
        for (JSONObject mm : membersOf(f.getString("id"))) note(fromAccid, mm.getString("accid"), content);
    }

    /** Type 1: who joined family f (the app refreshes its families when it is the one who joined). */
    private JSONObject joined(JSONObject f, JSONObject who, JSONObject by) {
        return obj("type", "1", "homeId", f.getString("id"), "initiator", vo(who), "operator", vo(by), "familyInfo", familyInfo(f),
                "content", who.getString("nickName") + "加入了家庭" + f.getString("nickName"));
    }

    private void removeMember(JSONObject f, JSONObject who, JSONObject by) {
        tellFamily(f, f.getString("padAccid"), obj("type", "2", "homeId", f.getString("id"), "initiator", vo(who), "operator", vo(by),
                "familyInfo", familyInfo(f), "content", who.getString("nickName") + "退出了家庭" + f.getString("nickName")));
        db.remove("familyMembers", link(f.getString("id"), who.getString("id")));
    }

    private JSONObject getHomePermissions(StubServer.Req r) {
        JSONObject f = db.get("families", r.p("homeId"));
        if (f == null) return fail("家庭不存在");
        JSONObject l = link(f.getString("id"), r.p("otherFamilyMemberId"));
        JSONObject o = new JSONObject(true);
        for (String k : PERMS) o.put(k, l != null && "1".equals(l.getString(k)));
        JSONArray types = new JSONArray();
        for (JSONObject t : db.rows("familyTypes", null)) {
            types.add(obj("id", t.getString("id"), "name", t.getString("name"),
                    "state", l != null && t.getString("id").equals(l.getString("typeId")) ? "1" : "0"));
        }
        o.put("familyTypeList", types);
        return ok(o);
    }

    /**
     * The owner, as the family's own account (familyMemberId), adds a member (type 1 to the family), changes one's
     * permissions (7) or, all off, removes one (2).
     */
    private JSONObject setHomePermissions(StubServer.Req r) {
        JSONObject f = family(r), other = member(r.p("otherFamilyMemberId"));
        if (f == null || other == null) return fail("家庭或成员不存在");
        JSONObject owner = member(f.getString("ownerId")), pad = byAccid(f.getString("padAccid"));
        if (owner == null || pad == null || !pad.getString("id").equals(r.p("familyMemberId"))) return fail("只有业主可以设置权限");
        JSONObject l = link(f.getString("id"), other.getString("id"));
        if ("0".equals(r.p("isPadShow")) && "0".equals(r.p("isLiving"))) {
            if (l == null) return fail("该成员不在家庭中");
            if (other == owner) return fail("不能移除业主");
            removeMember(f, other, owner);
            return ok(true);
        }
        boolean added = l == null;
        l = join(f.getString("id"), other.getString("id"), r.p("typeId"));
        for (String k : PERMS) l.put(k, "1".equals(r.p(k)) ? "1" : "0");
        if (!r.p("typeId").isEmpty()) l.put("typeId", r.p("typeId"));
        if ("1".equals(l.getString("isPadShow"))) befriend(pad.getString("id"), other.getString("id"));
        if (added) tellFamily(f, f.getString("padAccid"), joined(f, other, owner));
        else note(owner.getString("accid"), other.getString("accid"), obj("type", "7", "homeId", f.getString("id"), "initiator", vo(other),
                "operator", vo(owner), "familyInfo", familyInfo(f), "content", owner.getString("nickName") + "修改了您在" + f.getString("nickName") + "的权限"));
        return ok(true);
    }

    private JSONObject sendApplyPermissions(StubServer.Req r) {
        JSONObject f = db.get("families", r.p("homeId"));
        if (f == null) return fail("家庭不存在");
        JSONObject owner = member(f.getString("ownerId"));
        String to = !r.p("ownerAccId").isEmpty() ? r.p("ownerAccId") : owner == null ? "" : owner.getString("accid");
        JSONObject a = new JSONObject(true);
        for (String k : new String[]{"applicantAccId", "applicantName", "applicantHeadImage", "respondentAccId", "respondentName",
                "respondentHeadImage", "homeName", "homeId", "verificationInformation", "respondentFamilyMemberId"}) {
            a.put(k, r.p(k));
        }
        JSONObject l = link(f.getString("id"), r.p("respondentFamilyMemberId"));
        a.putAll(obj("roomNumber", f.getString("houseNo"), "isPadShow", l == null ? "0" : l.getString("isPadShow"),
                "isLiving", l == null ? "0" : l.getString("isLiving")));
        db.insert("permissionApplies", a.clone());
        note(r.p("applicantAccId"), to, obj("type", "9", "applyPermissions", a));
        return ok(true);
    }

    private String state(JSONObject me, JSONObject other) {
        if (shareFamily(me.getString("id"), other.getString("id"))) return "memberOfFamily";
        JSONObject f = friendship(me.getString("id"), other.getString("id"));
        return f == null ? "notAdded" : "agree".equals(f.getString("state")) ? "alreadyAdded" : "waitingForValidation";
    }

    private JSONObject findFriends(StubServer.Req r) {
        JSONObject me = member(r.p("familyMemberId"));
        String q = r.p("parameters");
        if (me == null) return fail("用户不存在");
        if (q.isEmpty()) return ok(new JSONArray());
        List<JSONObject> hits = db.rows("members", x -> "member".equals(x.getString("memberType"))
                && (q.equals(x.getString("mobile")) || x.getString("nickName").contains(q)));
        // a mobile names one member: no paging (a scanned card sends no sortId, and the shared params hold another list's)
        boolean one = byMobile(q) != null;
        JSONArray out = new JSONArray();
        for (Object o : Store.page(hits, one ? "" : r.p("sortId"), r.i("pageSize", 10))) {
            JSONObject v = vo((JSONObject) o);
            v.put("state", state(me, (JSONObject) o));
            out.add(v);
        }
        return ok(out);
    }

    /** Friend requests sent and received: "waitingForValidation" (mine, pending), "agree" (theirs, pending), "alreadyAdded". */
    private JSONObject getNewContactList(StubServer.Req r) {
        String id = r.p("familyMemberId");
        if (member(id) == null) return fail("用户不存在");
        List<JSONObject> mine = db.rows("friendships", x -> (id.equals(x.getString("memberId")) || id.equals(x.getString("friendId")))
                && !id.equals(x.getString("hiddenFor")) && x.getBooleanValue("applied"));
        JSONArray out = new JSONArray();
        for (Object o : Store.page(mine, r.p("sortId"), r.i("pageSize", 20))) {
            JSONObject f = (JSONObject) o;
            boolean applied = id.equals(f.getString("memberId")), agreed = "agree".equals(f.getString("state"));
            JSONObject other = member(applied ? f.getString("friendId") : f.getString("memberId"));
            if (other == null) continue;
            JSONObject v = vo(other);
            v.putAll(obj("id", f.getString("id"), "postScript", f.getString("postScript"),
                    "state", agreed ? "alreadyAdded" : applied ? "waitingForValidation" : "agree", "isFriend", agreed ? 1 : 0));
            out.add(v);
        }
        return ok(out);
    }

    private JSONObject applyAddFriends(StubServer.Req r) {
        JSONObject me = member(r.p("myFamilyMemberId")), other = member(r.p("friendMemberId"));
        if (me == null || other == null) return fail("用户不存在");
        if (me == other) return fail("不能添加自己为好友");
        JSONObject f = friendship(me.getString("id"), other.getString("id"));
        if (f != null && "agree".equals(f.getString("state"))) return fail("对方已经是您的好友");
        if (f != null) db.remove("friendships", f); // a pending request either way is replaced by this one
        f = db.insert("friendships", obj("memberId", me.getString("id"), "friendId", other.getString("id"), "state", "waitingForValidation",
                "applied", true, "remarkA", r.p("remark"), "postScript", r.p("postScript"), "groupId", r.p("familyFriendshipGroupId"),
                "createDate", now()));
        JSONObject ini = vo(me);
        ini.put("friendShipId", f.getString("id"));
        note(me.getString("accid"), other.getString("accid"), obj("type", "5", "initiator", ini, "friendShipId", f.getString("id"),
                "postScript", r.p("postScript"), "content", me.getString("nickName") + "请求添加您为好友"));
        return ok(true);
    }

    private JSONObject agreeAddFriends(StubServer.Req r) {
        JSONObject f = db.get("friendships", r.p("friendShipId"));
        if (f == null) return fail("好友申请不存在");
        JSONObject applicant = member(f.getString("memberId")), me = member(f.getString("friendId"));
        if (applicant == null || me == null) return fail("用户不存在");
        f.put("state", "agree");
        f.put("remarkB", r.p("remark"));
        f.remove("hiddenFor");
        JSONObject home = familyOfPad(applicant.getString("accid")); // a family's own account asked: I join it with the chosen type
        if (home != null && db.get("familyTypes", f.getString("groupId")) != null && link(home.getString("id"), me.getString("id")) == null) {
            join(home.getString("id"), me.getString("id"), f.getString("groupId"));
            tellFamily(home, applicant.getString("accid"), joined(home, me, member(home.getString("ownerId"))));
        }
        note(me.getString("accid"), applicant.getString("accid"), obj("type", "6", "agreedToParty", contactRow(f, applicant, me),
                "initiator", vo(me), "content", me.getString("nickName") + "通过了您的好友验证"));
        return ok(contactRow(f, me, applicant));
    }
}
