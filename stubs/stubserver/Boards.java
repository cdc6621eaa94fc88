// Stand-in for the app's backend (no such server can be had): the neighbour wall (posts, replies, favours, notices,
// reports), the family message board and the property office's notices.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Boards extends Api {
    static final String GONE = "该条说说已经删除";

    Boards(StubServer s) {
        super(s);
    }

    @Override
    void register(Map<String, StubServer.H> m) {
        m.put("neighborRest/queryNeighborBoardTypeList", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : db.rows("boardTypes", "communityId", r.p("communityId"))) out.add(pick(t, "id", "name"));
            return ok(out);
        });
        m.put("neighborRest/queryNeighborBoardList", r -> {
            // The wall asks 30 a page by typeId, a member's page (UserInfoActivity) 10 a page by memberId: the key each
            // leaves out stays in the shared params from the other's requests.
            boolean ofMember = !r.p("memberId").isEmpty() && r.i("pageSize", 10) != 30;
            List<JSONObject> l = db.rows("boards", b -> !b.getBooleanValue("isDel") && (ofMember ? r.p("memberId").equals(b.getString("memberId"))
                    : r.p("communityId").equals(b.getString("communityId")) && (r.p("typeId").isEmpty() || r.p("typeId").equals(b.getString("typeId")))));
            JSONArray out = new JSONArray();
            for (Object o : Store.page(l, r.p("sortId"), r.i("pageSize", 10))) out.add(post((JSONObject) o, r.p("familyMemberId")));
            return ok(obj("neighborBoardList", out));
        });
        m.put("neighborRest/queryNeighborBoardInfo", r -> {
            JSONObject b = db.get("boards", r.p("boardId").isEmpty() ? r.p("neighborBoardId") : r.p("boardId"));
            return b == null ? fail(GONE, 9004) : ok(post(b, r.p("familyMemberId"))); // a removed post answers isDel true
        });
        m.put("neighborRest/publishNeighborBoard", this::publish);
        m.put("neighborRest/favourNeighborBoard", this::favour);
        m.put("neighborRest/removeNeighborBoard", r -> {
            JSONObject b = live(r.p("neighborBoardId"));
            if (b == null) return fail(GONE, 9004);
            if (!b.getString("memberId").equals(r.p("familyMemberId"))) return fail("只能删除自己的说说");
            b.put("isDel", true);
            return ok(true);
        });
        m.put("neighborRest/reportNeighborhood", r -> {
            if (live(r.p("neighborBoardId")) == null) return fail(GONE, 9004);
            if (r.p("content").isEmpty()) return fail("请填写举报内容");
            db.insert("boardReports", obj("memberId", r.p("familyMemberId"), "boardId", r.p("neighborBoardId"), "content", r.p("content"), "createDate", now()));
            return ok(true);
        });
        m.put("neighborRest/sendReply", this::sendReply);
        m.put("neighborRest/queryNeighborBoardReply", this::queryReplies);
        m.put("neighborRest/favourNeighborBoardReply", r -> {
            JSONObject rep = db.get("replies", r.p("neighborBoardReplyId"));
            if (rep == null) return fail("评论不存在");
            JSONObject f = mark("replyFavours", "replyId", rep.getString("id"), r.p("familyMemberId"));
            if (f != null) db.remove("replyFavours", f);
            else db.insert("replyFavours", obj("replyId", rep.getString("id"), "memberId", r.p("familyMemberId")));
            return ok(db.rows("replyFavours", "replyId", rep.getString("id")).size());
        });
        m.put("neighborRest/queryNeighborBoardNotice", r -> {
            JSONArray out = new JSONArray();
            for (Object o : Store.page(db.rows("boardNotices", "memberId", r.p("familyMemberId")), r.p("sortId"), r.i("pageSize", 20))) {
                ((JSONObject) o).put("read", true);
                out.add(notice((JSONObject) o));
            }
            return ok(out);
        });
        m.put("neighborRest/countNeighborBoardNotice", r -> ok(db.rows("boardNotices", x -> r.p("familyMemberId").equals(x.getString("memberId"))
                && !x.getBooleanValue("read") && Store.num(x.getString("id")) > Store.num(r.p("sortId"))).size()));
        m.put("familyMessageBoardRest/getMessageBoarAttribute", r -> {
            String err = mayWrite(db.get("families", r.p("homeId")), r.p("familyMemberId"));
            return err == null ? ok(true) : fail(err);
        });
        m.put("familyMessageBoardRest/publishMessageBoard", this::publishMessage);
        m.put("familyMessageBoardRest/getMessageBoard", r -> {
            JSONArray out = new JSONArray();
            // the reader: the familyMemberId the shared params carry, the user's own or, from the family manager, the family's
            String reader = r.p("familyMemberId");
            for (Object o : Store.page(db.rows("messageBoards", "homeId", r.p("homeId")), r.p("sortId"), r.i("pageSize", 8))) {
                JSONObject n = (JSONObject) o;
                if (n.getJSONArray("readBy") == null) n.put("readBy", new JSONArray());
                JSONArray readBy = n.getJSONArray("readBy");
                out.add(note(n, reader.isEmpty() || readBy.contains(reader)));
                if (!reader.isEmpty() && !readBy.contains(reader)) readBy.add(reader);
            }
            return ok(out);
        });
        m.put("propertyRest/getPropertyMessageByFamilyInfoId", r -> {
            JSONObject f = db.get("families", r.p("familyInfoId"));
            if (f == null) return fail("家庭不存在");
            JSONArray all = Store.page(db.rows("propertyMessages", "communityId", f.getString("communityId")), r.p("sortId"), Integer.MAX_VALUE);
            JSONArray out = new JSONArray();
            int size = r.i("pageSize", 10);
            for (int i = r.p("sortId").isEmpty() ? r.i("pageNumber", 0) * size : 0; i < all.size() && out.size() < size; i++) {
                out.add(propertyMessage(all.getJSONObject(i)));
            }
            return ok(out);
        });
        m.put("propertyRest/getPropertyMessageById", r -> {
            JSONObject pm = db.get("propertyMessages", r.p("propertyMessagesId").isEmpty() ? r.p("id") : r.p("propertyMessagesId"));
            return pm == null ? fail("通知不存在") : ok(propertyMessage(pm));
        });
    }

    static JSONObject propertyMessage(JSONObject pm) {
        JSONObject o = pick(pm, "id", "title", "pureText", "content", "img", "links", "communityId");
        o.put("createDate", pm.getLongValue("createDate"));
        return o;
    }

    private JSONObject live(String boardId) {
        JSONObject b = db.get("boards", boardId);
        return b == null || b.getBooleanValue("isDel") ? null : b;
    }

    /** The row of table with key = id made by member, if any (a favour). */
    private JSONObject mark(String table, String key, String id, String member) {
        for (JSONObject x : db.rows(table, key, id)) if (x.getString("memberId").equals(member)) return x;
        return null;
    }

    private JSONObject post(JSONObject b, String viewer) {
        JSONObject t = db.get("boardTypes", b.getString("typeId")), c = community(b.getString("communityId"));
        return obj("id", b.getString("id"), "content", b.getString("content"), "images", b.getString("images") == null ? "" : b.getString("images"),
                "createDate", b.getString("createDate"), "favour", String.valueOf(db.rows("boardFavours", "boardId", b.getString("id")).size()),
                "isfavour", mark("boardFavours", "boardId", b.getString("id"), viewer) != null,
                "replyCounts", String.valueOf(db.rows("replies", "boardId", b.getString("id")).size()), "isDel", b.getBooleanValue("isDel"),
                "familyMemberVo", vo(member(b.getString("memberId"))), "neighborBoardTypeVo", obj("id", b.getString("typeId"), "name", t == null ? "" : t.getString("name")),
                "communityVo", obj("id", b.getString("communityId"), "name", c == null ? "" : c.getString("name")), "communityId", b.getString("communityId"));
    }

    private JSONObject reply(JSONObject rep, String viewer, boolean deep) {
        JSONObject o = obj("id", rep.getString("id"), "content", rep.getString("content"), "createDate", rep.getString("createDate"),
                "favour", String.valueOf(db.rows("replyFavours", "replyId", rep.getString("id")).size()),
                "isfavour", mark("replyFavours", "replyId", rep.getString("id"), viewer) != null, "familyMemberVo", vo(member(rep.getString("memberId"))));
        JSONObject par = db.get("replies", rep.getString("parentId"));
        if (par != null && deep) o.put("parNeighborBoardReplyVo", reply(par, viewer, false));
        return o;
    }

    private JSONObject publish(StubServer.Req r) {
        JSONObject me = member(r.p("familyMemberId"));
        if (me == null) return fail("用户不存在");
        if (r.p("content").isEmpty() && r.p("images").isEmpty()) return fail("请输入内容");
        String communityId = r.p("communityId");
        if (communityId.isEmpty()) {
            List<JSONObject> fams = familiesOf(me.getString("id"));
            if (fams.isEmpty()) return fail("加入家庭后才能发布");
            communityId = fams.get(0).getString("communityId");
        }
        String typeId = r.p("typeId");
        if (db.get("boardTypes", typeId) == null) {
            List<JSONObject> types = db.rows("boardTypes", "communityId", communityId);
            if (types.isEmpty()) return fail("分类不存在");
            typeId = types.get(0).getString("id");
        }
        JSONObject b = db.insert("boards", obj("communityId", communityId, "typeId", typeId, "memberId", me.getString("id"),
                "content", r.p("content"), "images", r.p("images"), "createDate", now()));
        return ok(post(b, me.getString("id")));
    }

    /** isFavour is the state before the tap: "true" takes the favour back. */
    private JSONObject favour(StubServer.Req r) {
        JSONObject b = live(r.p("neighborBoardId"));
        if (b == null) return fail(GONE, 9004);
        String me = r.p("familyMemberId");
        JSONObject f = mark("boardFavours", "boardId", b.getString("id"), me);
        boolean was = r.p("isFavour").isEmpty() ? f != null : "true".equals(r.p("isFavour"));
        if (was && f != null) db.remove("boardFavours", f);
        if (!was && f == null) {
            f = db.insert("boardFavours", obj("boardId", b.getString("id"), "memberId", me, "favourDate", now()));
            addNotice(b.getString("memberId"), me, "favour", b, null, f);
        }
        return ok(post(b, me));
    }

    private void addNotice(String to, String from, String type, JSONObject board, JSONObject reply, JSONObject fav) {
        if (to == null || to.equals(from)) return;
        db.insert("boardNotices", obj("memberId", to, "type", type, "boardId", board.getString("id"), "replyId", reply == null ? null : reply.getString("id"),
                "favourId", fav == null ? null : fav.getString("id"), "read", false, "createDate", now()));
    }

    private JSONObject notice(JSONObject n) {
        JSONObject b = db.get("boards", n.getString("boardId"));
        JSONObject bv = b == null ? new JSONObject() : post(b, n.getString("memberId"));
        JSONObject o = obj("id", n.getString("id"), "type", n.getString("type"), "neighborBoardVo", bv, "createDate", n.getString("createDate"));
        JSONObject rep = db.get("replies", n.getString("replyId"));
        if (rep != null) {
            JSONObject rv = reply(rep, n.getString("memberId"), false);
            rv.put("neighborBoardVo", bv);
            o.put("neighborBoardReplyVo", rv);
            JSONObject par = db.get("replies", rep.getString("parentId"));
            if (par != null) {
                JSONObject pv = reply(par, n.getString("memberId"), true);
                pv.put("neighborBoardVo", bv);
                o.put("parNeighborBoardReplyVo", pv);
            }
        }
        JSONObject fav = db.get("boardFavours", n.getString("favourId"));
        if (fav != null) o.put("neighborBoardFavourVo", obj("favourDate", fav.getString("favourDate"), "familyMemberVo", vo(member(fav.getString("memberId")))));
        return o;
    }

    private JSONObject sendReply(StubServer.Req r) {
        JSONObject b = live(r.p("neighborBoardId")), me = member(r.p("familyMemberId"));
        if (b == null) return fail(GONE, 9004);
        if (me == null) return fail("用户不存在");
        if (r.p("content").isEmpty()) return fail("请输入评论内容");
        JSONObject par = db.get("replies", r.p("replyId"));
        JSONObject rep = db.insert("replies", obj("boardId", b.getString("id"), "memberId", me.getString("id"), "content", r.p("content"),
                "parentId", par == null ? null : par.getString("id"), "createDate", now()));
        addNotice(b.getString("memberId"), me.getString("id"), "reply", b, rep, null);
        if (par != null && !par.getString("memberId").equals(b.getString("memberId"))) addNotice(par.getString("memberId"), me.getString("id"), "reply", b, rep, null);
        JSONObject o = reply(rep, me.getString("id"), true);
        o.put("neighborBoardId", b.getString("id"));
        return ok(o);
    }

    /**
     * Newest first by sortId, or with isHot the favoured ones, most favours first, by pageNumber.
     */
    private JSONObject queryReplies(StubServer.Req r) {
        String boardId = r.p("neighborBoardId");
        if (db.get("boards", boardId) == null) return fail(GONE, 9004);
        List<JSONObject> l = db.rows("replies", "boardId", boardId);
        int size = r.i("pageSize", 10);
        List<JSONObject> page = new ArrayList<>();
        if ("true".equals(r.p("isHot"))) {
            l.removeIf(x -> db.rows("replyFavours", "replyId", x.getString("id")).isEmpty());
            l.sort((a, b) -> {
                int d = db.rows("replyFavours", "replyId", b.getString("id")).size() - db.rows("replyFavours", "replyId", a.getString("id")).size();
                return d != 0 ? d : Long.compare(Store.num(b.getString("id")), Store.num(a.getString("id")));
            });
            for (int i = r.i("pageNumber", 0) * size; i < l.size() && page.size() < size; i++) page.add(l.get(i));
        } else {
            for (Object o : Store.page(l, r.p("sortId"), size)) page.add((JSONObject) o);
        }
        JSONArray out = new JSONArray();
        for (JSONObject rep : page) out.add(reply(rep, r.p("familyMemberId"), true));
        return ok(obj("neighborBoardReplyVoList", out));
    }

    private JSONObject note(JSONObject n, boolean read) {
        JSONObject o = pick(member(n.getString("memberId")), "accid", "nickName", "headImage");
        o.putAll(obj("id", n.getString("id"), "createDate", n.getString("createDate"), "content", n.getString("content"), "familyMemberId", n.getString("memberId"),
                "photoUrl", n.getString("photoUrl") == null ? "" : n.getString("photoUrl"), "isRead", read, "homeId", n.getString("homeId")));
        return o;
    }

    /** Why member may not write on the family's board, or null. */
    private String mayWrite(JSONObject f, String memberId) {
        JSONObject l = f == null ? null : link(f.getString("id"), memberId);
        if (l == null) return "您不是该家庭成员";
        return "1".equals(l.getString("isMessage")) || memberId.equals(f.getString("ownerId")) ? null : "您没有留言权限";
    }

    private JSONObject publishMessage(StubServer.Req r) {
        JSONObject f = db.get("families", r.p("homeId"));
        if (f == null) f = familyOfPad(r.p("accid"));
        String me = r.p("familyMemberId"), err = mayWrite(f, me);
        if (err != null) return fail(err);
        if (r.p("content").isEmpty() && r.p("photoUrl").isEmpty()) return fail("请输入留言内容");
        JSONArray readBy = new JSONArray();
        readBy.add(me);
        JSONObject n = db.insert("messageBoards", obj("homeId", f.getString("id"), "memberId", me, "content", r.p("content"),
                "photoUrl", r.p("photoUrl"), "createDate", now(), "readBy", readBy));
        return ok(note(n, true));
    }
}
