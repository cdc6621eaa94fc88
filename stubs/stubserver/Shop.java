// Stand-in for the app's backend (no such server can be had): the wallet (the app's own ledger: balance, bills,
// bound accounts, top-up and cash-out) and the community shop (types, shops, products, addresses, orders).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Shop extends Api {
    static final String[] STATES = {"订单已提交，等待付款", "订单已支付，等待商家接单", "商家已接单", "商品配送中", "订单已完成",
            "订单已取消", "退款申请中", "退款成功"};

    Shop(StubServer s) {
        super(s);
    }

    static String stateText(int st) {
        return st >= 0 && st < STATES.length ? STATES[st] : "订单状态已更新";
    }

    @Override
    void register(Map<String, StubServer.H> m) {
        m.put("business/memberAccountRest/getFamilyMemberBalance", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            return me == null ? fail("用户不存在") : ok(money(dbl(me.getString("balance"))));
        });
        m.put("familyMemberRest/getFamilyMemberIncomeLogs", this::bills);
        m.put("accountBindRest/findBind", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            if (me == null) return fail("用户不存在");
            JSONObject ali = bind(me, "aliPay"), wx = bind(me, "weChat");
            return ok(obj("isBindAliPay", ali != null, "isBindWeChat", wx != null, "aliPayAccount", ali == null ? "" : ali.getString("account"),
                    "weChatAccount", wx == null ? "" : wx.getString("account")));
        });
        m.put("accountBindRest/bind", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            if (me == null) return fail("用户不存在");
            if (!"aliPay".equals(r.p("type")) && !"weChat".equals(r.p("type"))) return fail("不支持的账户类型");
            if (r.p("account").isEmpty()) return fail("请输入账户");
            JSONObject b = bind(me, r.p("type"));
            if (b == null) b = db.insert("binds", obj("memberId", me.getString("id"), "type", r.p("type")));
            b.put("account", r.p("account"));
            b.put("name", r.p("name"));
            return ok(true);
        });
        m.put("accountBindRest/unbind", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            JSONObject b = me == null ? null : bind(me, r.p("type"));
            if (b == null) return fail("未绑定该账户");
            db.remove("binds", b);
            return ok(true);
        });
        m.put("business/memberAccountRest/recharge", r -> { // a top-up order, left unpaid
            JSONObject me = member(r.p("familyMemberId"));
            double v = dbl(r.p("money"));
            if (me == null) return fail("用户不存在");
            if (v <= 0) return fail("请输入正确的金额");
            String id = db.newId();
            return ok(db.insert("orders", obj("id", id, "orderNo", "C" + id, "memberId", me.getString("id"), "sf_money", money(v), "kind", "charge",
                    "billType", r.p("billType").isEmpty() ? "充值" : r.p("billType"), "orderStatus", 0, "createDate", now())));
        });
        m.put("business/memberAccountRest/withdraw", r -> {
            JSONObject me = member(r.p("familyMemberId"));
            double v = dbl(r.p("money"));
            if (me == null) return fail("用户不存在");
            if (bind(me, r.p("type")) == null) return fail("请先绑定提现账户");
            if (!(r.p("payPass").isEmpty() ? r.p("password") : r.p("payPass")).equals(me.getString("payPass"))) return fail("支付密码错误");
            if (v <= 0) return fail("请输入正确的金额");
            if (v > dbl(me.getString("balance"))) return fail("余额不足");
            me.put("balance", money(dbl(me.getString("balance")) - v));
            bill(me.getString("id"), "提现", -v);
            return ok(me.getString("balance"));
        });
        m.put("payByAccountFund", r -> {
            String err = payFromBalance(r.p("memberId"), r.p("password"), r.p("no"), r.p("pay"));
            return obj("success", err == null, "msg", err == null ? "支付成功" : err);
        });
        m.put("business/payRest/getPayExtra", r -> { // what the payment SDKs are started with
            JSONObject order = order(r.p("orderNo"));
            if (order == null) return fail("订单不存在");
            if (order.getIntValue("orderStatus") != 0) return fail("订单已支付");
            String nonce = UUID.randomUUID().toString().replace("-", "");
            if ("aliPay".equals(r.p("payType"))) {
                // Unlike a real Alipay order string, this one carries no app_id, biz_content, sign
                // or sign_type; it holds only the order number, the amount and a fresh nonce.
                return ok("out_trade_no=" + order.getString("orderNo") + "&total_amount=" + order.getString("sf_money") + "&nonce=" + nonce);
            }
            // Unlike the parameters WeChat Pay hands back for an app payment, appId and partnerId
            // are fixed strings here, and the sign is the hex of Java's hashCode of orderNo plus
            // nonce, not a signature made with a merchant key.
            return ok(obj("appId", "wxstubappid", "partnerId", "1900000109", "prepayId", "wx" + order.getString("orderNo"), "packageValue", "Sign=WXPay",
                    "nonceStr", nonce, "timeStamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "sign", Integer.toHexString((order.getString("orderNo") + nonce).hashCode())));
        });
        m.put("shopRest/getShopTypes", r -> ok(arr(db.rows("shopTypes", "communityId", r.p("communityId")))));
        m.put("shopRest/getShops", r -> ok(arr(db.rows("shops", x -> (r.p("communityId").isEmpty() || r.p("communityId").equals(x.getString("communityId")))
                && (r.p("typeId").isEmpty() || r.p("typeId").equals(x.getString("typeId"))) && (r.p("shopId").isEmpty() || r.p("shopId").equals(x.getString("id")))))));
        m.put("shopRest/getProducts", r -> ok(arr(db.rows("products", x -> r.p("shopId").equals(x.getString("shopId"))
                && x.getString("name").contains(r.p("keyword"))))));
        m.put("addressRest/getAddressList", r -> ok(arr(db.rows("addresses", "memberId", r.p("familyMemberId")))));
        m.put("addressRest/saveAddress", r -> {
            String me = r.p("familyMemberId");
            if (member(me) == null) return fail("用户不存在");
            if (r.p("name").isEmpty() || r.p("mobile").isEmpty() || r.p("address").isEmpty()) return fail("请填写完整的收货信息");
            JSONObject a = db.get("addresses", r.p("id"));
            if (a == null || !me.equals(a.getString("memberId"))) a = db.insert("addresses", obj("memberId", me));
            a.putAll(obj("name", r.p("name"), "mobile", r.p("mobile"), "address", r.p("address")));
            List<JSONObject> all = db.rows("addresses", "memberId", me);
            if ("1".equals(r.p("isDefault")) || "true".equals(r.p("isDefault")) || all.size() == 1) for (JSONObject x : all) x.put("isDefault", x == a);
            return ok(a);
        });
        m.put("addressRest/deleteAddress", r -> {
            JSONObject a = db.get("addresses", r.p("id"));
            if (a == null || !a.getString("memberId").equals(r.p("familyMemberId"))) return fail("地址不存在");
            db.remove("addresses", a);
            return ok(true);
        });
        m.put("business/shopOrderRest/createOrder", this::createOrder);
        m.put("business/shopOrderRest/getOrders", r -> ok(Store.page(db.rows("orders", x -> mine(x, r)
                && (r.p("orderStatus").isEmpty() || r.p("orderStatus").equals(x.getString("orderStatus")))), r.p("sortId"), r.i("pageSize", 10))));
        m.put("business/shopOrderRest/getOrderDetail", r -> {
            JSONObject o = order(r.p("orderId").isEmpty() ? r.p("orderNo") : r.p("orderId"));
            return o == null ? fail("订单不存在") : ok(o);
        });
        m.put("business/shopOrderRest/searchOrders", r -> ok(Store.page(db.rows("orders", x -> mine(x, r) && (x.getString("orderNo").contains(r.p("keyword"))
                || x.getString("shopName").contains(r.p("keyword")) || x.getString("items").contains(r.p("keyword")))), r.p("sortId"), r.i("pageSize", 20))));
        m.put("business/shopOrderRest/updateOrderState", r -> { // the buyer's moves: cancel, confirm receipt, ask a refund
            JSONObject o = order(r.p("orderId").isEmpty() ? r.p("orderNo") : r.p("orderId"));
            if (o == null || !mine(o, r)) return fail("订单不存在");
            int from = o.getIntValue("orderStatus"), to = r.i("orderStatus", -1);
            if (!((from == 0 && to == 5) || (from == 3 && to == 4) || ((from == 1 || from == 2) && to == 6))) return fail("当前订单状态不能进行该操作");
            o.put("orderStatus", to);
            if (!r.p("evaluate").isEmpty()) o.put("evaluate", r.p("evaluate"));
            return ok(o);
        });
        m.put("business/shopOrderRest/getOrderSystemMessage", r -> ok(Store.page(db.rows("orderMessages", x -> r.p("buyerAccId").equals(x.getString("buyerAccid"))
                && (r.p("sellerAccId").isEmpty() || r.p("sellerAccId").equals(x.getString("sellerAccid")))), r.p("sortId"), r.i("pageSize", 20))));
    }

    private static boolean mine(JSONObject order, StubServer.Req r) {
        return r.p("familyMemberId").equals(order.getString("memberId")) && !"charge".equals(order.getString("kind"));
    }

    private JSONObject bind(JSONObject me, String type) {
        for (JSONObject b : db.rows("binds", "memberId", me.getString("id"))) if (type.equals(b.getString("type"))) return b;
        return null;
    }

    void bill(String memberId, String type, double price) {
        db.insert("bills", obj("memberId", memberId, "type", type, "price", (price > 0 ? "+" : "") + money(price), "createDate", System.currentTimeMillis()));
    }

    /** The bills of one month ("yyyy-M"), newest first, with the month's sum. */
    private JSONObject bills(StubServer.Req r) {
        if (member(r.p("familyMemberId")) == null) return fail("用户不存在");
        int y = -1, mo = -1;
        try {
            String[] d = r.p("date").split("-");
            y = Integer.parseInt(d[0].trim());
            mo = Integer.parseInt(d[1].trim());
        } catch (Exception ignored) {
        }
        final int year = y, month = mo;
        List<JSONObject> l = db.rows("bills", b -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(b.getLongValue("createDate"));
            return r.p("familyMemberId").equals(b.getString("memberId")) && (year < 0 || c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month);
        });
        double all = 0;
        for (JSONObject b : l) all += dbl(b.getString("price"));
        return ok(obj("billList", Store.page(l, r.p("sortId"), r.i("pageSize", 10)), "allPrice", money(all)));
    }

    JSONObject order(String idOrNo) {
        JSONObject o = db.get("orders", idOrNo);
        return o != null ? o : db.find("orders", "orderNo", idOrNo);
    }

    /** Pays a shop order from the member's balance after checking the pay password; an error text or null. */
    String payFromBalance(String memberId, String payPass, String orderNo, String pay) {
        JSONObject me = member(memberId), o = order(orderNo);
        if (me == null) return "用户不存在";
        if (me.getString("payPass") == null || me.getString("payPass").isEmpty()) return "未设置支付密码";
        if (!payPass.equals(me.getString("payPass"))) return "支付密码错误";
        if (o == null || !memberId.equals(o.getString("memberId")) || "charge".equals(o.getString("kind"))) return "订单不存在";
        if (o.getIntValue("orderStatus") != 0) return "订单已支付";
        double price = dbl(o.getString("sf_money"));
        if (!pay.isEmpty() && Math.abs(dbl(pay) - price) > 0.001) return "支付金额与订单不符";
        if (price > dbl(me.getString("balance"))) return "余额不足";
        me.put("balance", money(dbl(me.getString("balance")) - price));
        bill(memberId, "订单支付", -price);
        s.parties.moveOrder(o.getString("id"), 1);
        return null;
    }

    /** products: a JSON array of {shopProductId, shopProductSum}. */
    private JSONObject createOrder(StubServer.Req r) {
        JSONObject me = member(r.p("familyMemberId")), shop = db.get("shops", r.p("shopId"));
        if (me == null || shop == null) return fail("用户或商家不存在");
        JSONArray wanted;
        try {
            wanted = JSON.parseArray(r.p("products"));
        } catch (Exception e) {
            return fail("商品格式错误");
        }
        if (wanted == null || wanted.isEmpty()) return fail("请选择商品");
        JSONArray items = new JSONArray();
        double total = 0;
        for (int i = 0; i < wanted.size(); i++) {
            JSONObject w = wanted.getJSONObject(i), p = db.get("products", w.getString("shopProductId"));
            int n = w.getIntValue("shopProductSum");
            if (p == null || !shop.getString("id").equals(p.getString("shopId"))) return fail("商品不存在");
            if (n <= 0) return fail("商品数量错误");
            if (p.getIntValue("stock") < n) return fail(p.getString("name") + "库存不足");
            items.add(obj("shopProductId", p.getString("id"), "shopProductName", p.getString("name"), "shopProductImg", p.getString("img"),
                    "shopProductPrice", p.getString("price"), "shopProductSum", String.valueOf(n)));
            total += dbl(p.getString("price")) * n;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject p = db.get("products", items.getJSONObject(i).getString("shopProductId"));
            p.put("stock", p.getIntValue("stock") - items.getJSONObject(i).getIntValue("shopProductSum"));
        }
        JSONObject addr = db.get("addresses", r.p("addressId"));
        String id = db.newId();
        return ok(db.insert("orders", obj("id", id, "orderId", id, "orderNo", "S" + id, "memberId", me.getString("id"), "buyerAccid", me.getString("accid"),
                "shopId", shop.getString("id"), "shopName", shop.getString("name"), "shopImg", shop.getString("img"), "sellerAccid", shop.getString("accid"),
                "items", items, "sf_money", money(total), "address", addr == null ? null : addr.clone(), "remark", r.p("buyerMessage"),
                "orderStatus", 0, "createDate", now())));
    }
}
