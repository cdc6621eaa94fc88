/*
 * Exercises the life tab and shop screens by acting as their web pages: call() sends a bridge
 * message the way page script would, lets the main looper run the native handler, and reads any
 * reply from the last script the native side evaluated. Cart contents are saved as Shop records
 * and read back through CommonUtils, so products() counts what a test has added. cart() and
 * orderPage() build the common path from a shop page to the cart and on to the order page, which
 * several tests share. Payment tests use the stub server and PayTask's test flag, and reset the
 * flag afterwards.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.bean.H5Bus;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.dialog.PayPasswordDialog;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LifeActivity;
import com.velteza.smartlife.user.ui.MyOrderActivity;
import com.velteza.smartlife.user.ui.OrderStateActivity;
import com.velteza.smartlife.user.ui.PreviewImgActivity;
import com.velteza.smartlife.user.ui.ShopCartActivity;
import com.velteza.smartlife.user.ui.fragment.HomeLifeFragment;
import com.velteza.smartlife.user.ui.fragment.OrderShowFragment;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.velteza.smartlife.user.ui.fragment.WebShowFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

/** Jobs of the life tab and the shop: shop pages, cart, checkout and payment, orders and order messages. */
public class ShopJobsTest extends AppTest {

    /** What the page does: calls the native handler; the native answer, if one came. */
    static String call(BridgeWebView web, String handler, Object data) throws Exception {
        // Zeroes the static lastClickTime through reflection, on every call, so a click-time check
        // based on it does not treat this handler call as a repeat of the previous one.
        Field last = CommonUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        // The script evaluated last before the call is kept; if nothing new is evaluated
        // afterwards, the handler sent no answer.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject m = new JSONObject();
        m.put("handlerName", handler);
        // A null or String payload is sent as is; any other object is serialized to JSON text
        // first, so tests can pass raw strings or JSONObjects.
        m.put("data", data == null || data instanceof String ? data : JSON.toJSONString(data));
        // nanoTime gives each message its own callback id.
        m.put("callbackId", "cb_" + System.nanoTime());
        // The message is wrapped in a JSON array, URL-encoded as UTF-8 and appended to
        // MESSAGE_URL, the form in which handleBridgeUrl receives page messages.
        web.handleBridgeUrl(BridgeWebView.MESSAGE_URL + URLEncoder.encode("[" + m.toJSONString() + "]", "UTF-8"));
        // Idling the main looper runs whatever the handler posted, so its reply script has been
        // evaluated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // An answer that is exactly the same script as the one before also returns null, as if no
        // answer came.
        return js == null || js.equals(before) ? null : fromPage(js).getString("responseData");
    }

    /** The message a native-to-page script carries. */
    static JSONObject fromPage(String js) {
        // Takes the text between the first '(' and the last ')', a JavaScript string literal;
        // parsing "[" + literal + "]" as a String array unescapes it, and that element is the
        // message JSON. For example an argument "{\"a\":1}" gives the object {"a":1}.
        String arg = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
        return JSON.parseObject(JSON.parseObject("[" + arg + "]", String[].class)[0]);
    }

    static String url(BridgeWebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    private static JSONObject product(String shopId, String id, String name, String price) {
        // Builds the addProduct payload: a content object for shop shopId with accid "shop" +
        // shopId (shop5101 for 5101), holding one product of quantity 1 at the given price.
        JSONObject c = JSON.parseObject("{\"shopManageId\":\"" + shopId + "\",\"shopManageAccid\":\"shop" + shopId + "\",\"shopManageName\":\"店\","
                + "\"shopManageImg\":\"files/shop.png\"}");
        c.put("products", JSON.parseArray("[{\"shopProductId\":\"" + id + "\",\"shopProductName\":\"" + name + "\",\"shopProductPrice\":\""
                + price + "\",\"shopProductSum\":\"1\",\"shopProductImg\":\"files/p.png\"}]"));
        JSONObject o = new JSONObject();
        o.put("content", c);
        return o;
    }

    private LifeActivity shop(String shopId) {
        // Opens a shop's LifeActivity in community 1001; type "shop" makes it load the
        // online_order page, as addToCartCountsUpToNinetyNine checks.
        return start(LifeActivity.class, new Intent(SmartApplication.application, LifeActivity.class)
                .putExtra("type", "shop").putExtra("shopId", shopId).putExtra("communityId", "1001"));
    }

    private static int products() {
        // Counts product entries across all stored shops, not quantities: two units of one product
        // count as 1.
        int n = 0;
        for (Shop s : CommonUtils.getShopList()) {
            n += s.products.size();
        }
        return n;
    }

    @Test
    public void lifeTabShowsTheShopHomeAndOpensAShopType() throws Exception {
        signIn("13800000001", "123456");
        final HomeActivity ha = start(HomeActivity.class, new Intent());
        // Waits for families to load and for the title to leave the no-community placeholder, so
        // the life tab has a community to put in its URL.
        waitFor(() -> !ha.familyList.isEmpty() && !ha.tool_title.getText().toString().equals("未加入社区"));
        // Index 2 selects the life tab; idling lets its fragment create and load its page.
        ha.setChoiceItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        HomeLifeFragment life = ha.lifeFragment;
        assertTrue(url(life.webView), url(life.webView).contains("htmls/index.html?userId=2001&communityId=1001&appkey="));
        assertEquals(R.mipmap.ic_shopcart, shadowOf(ha.right_icon.getDrawable()).getCreatedFromResId());
        tap(ha.right_icon);
        assertEquals("1001", started(ha, ShopCartActivity.class).getStringExtra("communityId"));
        // dataCache stores data under datakey, and getDataCache returns that data string
        // unchanged, here {"types":[]}.
        call(life.webView, "dataCache", "{\"datakey\":\"index\",\"data\":\"{\\\"types\\\":[]}\"}");
        assertEquals("{\"types\":[]}", call(life.webView, "getDataCache", null));
        // toAdvWeb shows the link in a WebShowFragment inside the same activity, while tonewweb
        // starts a new LifeActivity of type shoptype.
        call(life.webView, "toAdvWeb", "{\"link\":\"file:///android_asset/htmls/html/estate_notice.html\"}");
        shadowOf(Looper.getMainLooper()).idle();
        WebShowFragment adv = (WebShowFragment) visible(ha, WebShowFragment.class);
        assertTrue(url(adv.browserLayout.mWebView).endsWith("html/estate_notice.html"));
        call(life.webView, "tonewweb", "{\"shoptypeId\":\"5001\"}");
        Intent open = started(ha, LifeActivity.class);
        assertEquals("shoptype", open.getStringExtra("type"));
        LifeActivity la = start(LifeActivity.class, open);
        assertTrue(url(la.webView).contains("html/shop_type.html?userId=2001&shoptypeId=5001&"));
        // After a product is added from the shop-type page, getShopCart switches the cart icon
        // from ic_shopcart to ic_shopcart_toast.
        call(la.webView, "addProduct", product("5101", "5201", "矿泉水", "2.00"));
        la.finish();
        life.getShopCart();
        assertEquals(R.mipmap.ic_shopcart_toast, shadowOf(ha.right_icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addToCartCountsUpToNinetyNine() throws Exception {
        signIn("13800000001", "123456");
        LifeActivity la = shop("5101");
        assertTrue(url(la.webView).contains("html/online_order.html?userId=2001&shopId=5101&"));
        // The first two adds succeed, and the stored line then holds quantity 2 and price 9.0,
        // that is 2 × 4.50, so price is the line total.
        assertEquals("true", call(la.webView, "addProduct", product("5101", "5202", "方便面", "4.50")));
        assertEquals("true", call(la.webView, "addProduct", product("5101", "5202", "方便面", "4.50")));
        Shop s = CommonUtils.getShop("5101");
        assertEquals("2", s.products.get(0).shopProductSum);
        assertEquals(9.0, Double.parseDouble(s.products.get(0).price), 0.001);
        // With the saved quantity raised to 99, the next add returns "false" and getNativeShopData
        // still reports 99, so the count stops there.
        s.products.get(0).shopProductSum = "99";
        DatabaseHolder.getDbUtil().save(s);
        assertEquals("false", call(la.webView, "addProduct", product("5101", "5202", "方便面", "4.50")));
        assertEquals(99, JSON.parseObject(call(la.webView, "getNativeShopData", null)).getIntValue("count"));
    }

    /** The cart with one product of each seed shop, from the shop pages' addProduct. */
    private ShopCartActivity cart() throws Exception {
        signIn("13800000001", "123456");
        LifeActivity la = shop("5101");
        // Both products go through the 5101 page's handler; each payload's shop fields decide the
        // stored shop, so the cart ends with shops 5101 and 5102.
        call(la.webView, "addProduct", product("5101", "5201", "矿泉水", "2.00"));
        call(la.webView, "addProduct", product("5102", "5204", "苹果", "12.80"));
        // toShopCart starts ShopCartActivity, and that intent is replayed through start to get a
        // live activity.
        call(la.webView, "toShopCart", null);
        return start(ShopCartActivity.class, started(la, ShopCartActivity.class));
    }

    private static View row(ShopCartActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.shopCart);
        // Exact 720×2000 specs and a layout pass create the view holders; a position that does not
        // fit has no holder, and the lookup would then throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_content);
    }

    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The order page of the whole cart (all chosen, then 提交) and its bridge. */
    private static BridgeWebView orderPage(ShopCartActivity a) {
        a.findViewById(R.id.check_all).performClick();
        a.findViewById(R.id.submit).performClick();
        // Idling lets the fragment transaction commit so the WebShowFragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        return ((WebShowFragment) visible(a, WebShowFragment.class)).browserLayout.mWebView;
    }

    @Test
    public void cartTotalsDeletesAndClears() throws Exception {
        ShopCartActivity a = cart();
        // The cart list holds four adapter entries while products() counts two products.
        assertEquals(4, a.sp.size());
        a.findViewById(R.id.check_all).performClick();
        // Selecting all totals 2.00 + 12.80 = 14.8 and labels the bottom 全选(2).
        assertEquals(14.8, Double.parseDouble(a.total_price.getText().toString()), 0.001);
        assertEquals("全选(2)", a.bottom_text.getText().toString());
        // Row 3 is the 2.00 item of shop 5101: plus raises it to quantity 2 and the total to 16.8.
        row(a, 3).findViewById(R.id.amount_plus).performClick();
        assertEquals(16.8, Double.parseDouble(a.total_price.getText().toString()), 0.001);
        assertEquals("2", CommonUtils.getShop("5101").products.get(0).shopProductSum);
        // Unchecking row 1 survives a rebind; the long press on that row then deletes it after
        // confirmation, leaving 1 product.
        row(a, 1).findViewById(R.id.cb_isDisplay).performClick();
        a.shopCartAdapter.notifyDataSetChanged();
        assertFalse(((CheckBox) row(a, 1).findViewById(R.id.cb_isDisplay)).isChecked());
        row(a, 1).performLongClick();
        confirm();
        assertEquals(1, products());
        // right_text clears the whole cart after confirmation, and submitting an empty cart shows
        // the no-products toast.
        a.findViewById(R.id.right_text).performClick();
        confirm();
        assertEquals(0, products());
        a.findViewById(R.id.submit).performClick();
        assertEquals("暂无商品", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutSendsTheChosenItemsThenPaysAndEmptiesTheCart() throws Exception {
        BridgeWebView web = orderPage(cart());
        assertTrue(url(web).contains("html/confirm_order.html?userId=2001&communityId=1001"));
        // getShopData hands the page the chosen items, two entries in its content array.
        JSONObject chosen = JSON.parseObject(call(web, "getShopData", null));
        assertEquals(2, chosen.getJSONArray("content").size());
        // The order is made directly on the server so its orderNo can be paid; orderSuccessAndroid
        // then empties the local cart.
        JSONObject made = post("business/shopOrderRest/createOrder", "familyMemberId", "2001", "shopId", "5101", "addressId", "5301",
                "products", "[{\"shopProductId\":\"5201\",\"shopProductSum\":\"1\"}]");
        call(web, "orderSuccessAndroid", null);
        assertEquals(0, products());
        // An Alipay payment fails here because PayTask's test flag is off, as
        // shopScreenTellsItsPageTheAlipayOutcome shows by turning it on.
        call(web, "pay", "{\"code\":\"alipay\",\"orderNo\":\"" + made.getJSONObject("content").getString("orderNo") + "\"}");
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backFromThePaymentPageLeavesNothingToSubmit() throws Exception {
        ShopCartActivity a = cart();
        orderPage(a);
        ((WebShowFragment) visible(a, WebShowFragment.class)).tool_title.setText("支付方式");
        // Back while the web title reads 支付方式 resets the cart selection, so submit is disabled and
        // the label shows no count.
        a.onBackPressed();
        assertFalse(a.findViewById(R.id.submit).isEnabled());
        assertEquals("全选", a.bottom_text.getText().toString());
    }

    @Test
    public void orderMessageOpensTheOrderAndPaysFromTheBalance() throws Exception {
        signIn("13800000001", "123456");
        JSONObject o = post("business/shopOrderRest/createOrder", "familyMemberId", "2001", "shopId", "5101", "addressId", "5301",
                "products", "[{\"shopProductId\":\"5203\",\"shopProductSum\":\"2\"}]").getJSONObject("content");
        // The order is moved to state 0, and a RecentBean carrying seller shop5101 opens the order
        // list for that shop.
        server.moveOrder(o.getString("id"), 0);
        RecentBean r = new RecentBean();
        r.accid = "123";
        r.sellAccid = "shop5101";
        final OrderStateActivity a = start(OrderStateActivity.class, new Intent().putExtra("recentBean", r));
        final RecyclerView list = a.findViewById(R.id.urv_property);
        // The list is filled from a network reply, so the test waits for items before measuring
        // and laying it out so the first holder exists.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OrderShowFragment detail = (OrderShowFragment) visible(a, OrderShowFragment.class);
        BridgeWebView web = detail.browserLayout.mWebView;
        assertTrue(url(web).contains("html/order_details_notice.html?userId=2001&orderId=" + o.getString("id")));
        // Paying from the balance (yue) with sf_money 12.00 opens a PayPasswordDialog; entering
        // six digits submits the password.
        call(web, "pay", "{\"code\":\"yue\",\"orderNo\":\"" + o.getString("orderNo") + "\",\"sf_money\":\"12.00\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayPasswordDialog && ShadowDialog.getLatestDialog().isShowing());
        ((PayPasswordDialog) ShadowDialog.getLatestDialog()).passwordView.inputView.setText("123456");
        // Each poll advances the looper 100 ms until the page has been told pay_success.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String js = shadowOf(web).getLastEvaluatedJavascript();
            return js != null && "pay_success".equals(fromPage(js).getString("handlerName"));
        });
        // After the 12.00 payment the server reports a balance of 188.00.
        assertEquals("188.00", post("/business/memberAccountRest/getFamilyMemberBalance", "familyMemberId", "2001").getString("content"));
        // with the network down an Alipay payment fails and closes its loading dialog
        stubserver.StubServer.stop();
        call(web, "pay", "{\"code\":\"alipay\",\"orderNo\":\"" + o.getString("orderNo") + "\"}");
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orderPageContactsTheSellerAndGoesBackHome() throws Exception {
        ShopCartActivity a = cart();
        BridgeWebView web = orderPage(a);
        // contact_seller starts NewChatActivity for the seller's accid with msgType "3".
        call(web, "contact_seller", "{\"accid\":\"shop5101\",\"imgpic\":\"files/shop5101.png\",\"name\":\"邻里便利店\"}");
        Intent chat = started(a, NewChatActivity.class);
        assertEquals("shop5101", chat.getStringExtra("contactId"));
        assertEquals("3", chat.getStringExtra("msgType"));
        call(web, "toindex", null);
        assertTrue(a.isFinishing());
        // the shop screen the cart was opened from closes too
        assertTrue(controllers.get(0).get().isFinishing());
    }

    @Test
    public void myOrdersPayChecksWeChatAndSearchOpensTheResultPage() throws Exception {
        signIn("13800000001", "123456");
        MyOrderActivity a = start(MyOrderActivity.class, new Intent());
        assertTrue(url(a.webView).contains("html/order.html?userId=2001&mobile=13800000001&"));
        // Without WeChat installed a wechat payment stops with the install toast.
        call(a.webView, "pay", "{\"code\":\"wechat\",\"orderNo\":\"S1\"}");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.right_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) visible(a, SearchFragment.class);
        search.seek_et.setText("矿泉 水");
        // An ENTER key-up on the search field starts the search.
        search.seek_et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // The value parameter is the query URL-encoded as UTF-8, where the space becomes '+', then
        // Base64-encoded without line breaks.
        String value = Base64.encodeToString(URLEncoder.encode("矿泉 水", "UTF-8").getBytes(), Base64.NO_WRAP);
        assertTrue(url(search.browserLayout.mWebView), url(search.browserLayout.mWebView).contains("html/order_search.html?userId=2001&")
                && url(search.browserLayout.mWebView).contains("&value=" + value + "&communityId=1001"));
    }

    @Test
    public void shopPageContactsTheSellerAndEnlargesPictures() throws Exception {
        signIn("13800000001", "123456");
        LifeActivity la = shop("5101");
        call(la.webView, "contact_seller", "{\"accid\":\"shop5101\",\"imgpic\":\"files/shop5101.png\",\"name\":\"邻里便利店\"}");
        Intent chat = started(la, NewChatActivity.class);
        assertEquals("shop5101", chat.getStringExtra("contactId"));
        assertEquals("3", chat.getStringExtra("msgType"));
        // picUrlArr is itself a JSON array inside a string; index "1" opens the preview at b.png,
        // the second picture.
        call(la.webView, "clickSmallToBig", "{\"picUrlArr\":\"[\\\"a.png\\\",\\\"b.png\\\"]\",\"picIndex\":\"1\"}");
        Intent big = started(la, PreviewImgActivity.class);
        assertEquals(1, big.getIntExtra("index", 0));
        assertEquals("b.png", big.getStringArrayListExtra("data").get(1));
    }

    @Test
    public void lifeTabWithoutCommunityShowsThePlaceholderUntilOneIsJoined() throws Exception {
        signIn("13800000004", "123456");
        final HomeActivity ha = start(HomeActivity.class, new Intent());
        // Account 13800000004 has no community, so the title shows 未加入社区 and the life fragment
        // creates no web view.
        ha.setChoiceItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        HomeLifeFragment life = ha.lifeFragment;
        assertEquals("未加入社区", ha.tool_title.getText().toString());
        assertNull(life.webView);
        Bus.getDefault().post(new H5Bus());
        shadowOf(Looper.getMainLooper()).idle();
        // Once a community id is stored and the title set, refreshView builds the web view with
        // userId 2004 and community 1001; onRefresh is then only required not to throw.
        UserPrefs.getInstance().put("communityId", "1001");
        ha.tool_title.setText("绿园小区");
        life.refreshView();
        assertTrue(url(life.webView).contains("index.html?userId=2004&communityId=1001&"));
        life.onRefresh();
    }

    @Test
    public void reviewPhotoPickedOnTheCartsOrderPageIsUploadedForThePage() throws Exception {
        ShopCartActivity a = cart();
        final BridgeWebView web = orderPage(a);
        // The handler opens a picker popup, and its pick-photo button starts a GET_CONTENT request
        // for a result.
        call(web, "updateEvaludatePic", null);
        shadowOf(SmartApplication.application).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 40×40 PNG in a temp file is returned as the picked image; the app then starts
        // CropMainActivity with an output Uri in its extras.
        File src = File.createTempFile("pick", ".png");
        picture(src);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropMainActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri out = crop.intent.getParcelableExtra("output");
        // The crop result is written where the output Uri points, creating its folder first, and
        // then returned as RESULT_OK.
        new File(out.getPath()).getParentFile().mkdirs();
        picture(new File(out.getPath()));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The uploaded image's URL reaches the page as responseData, under the stub server's
        // files/ path.
        waitFor(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            String img = js == null ? null : fromPage(js).getString("responseData");
            return img != null && img.startsWith(server.baseUrl() + "files/");
        });
    }

    private static void picture(File f) throws Exception {
        // try-with-resources closes the stream; PNG is lossless, so the quality of 100 has no
        // effect.
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shopScreenSearchesOrdersAndClearsItsCart() throws Exception {
        signIn("13800000001", "123456");
        LifeActivity la = shop("5101");
        call(la.webView, "addProduct", product("5101", "5201", "矿泉水", "2.00"));
        // The page title decides what the header controls do: under 购物车 the right text clears the
        // cart, under 全部订单 the cart image opens order search, and cancel then closes the search
        // within 600 ms of looper time.
        WebChromeClient chrome = shadowOf(la.webView).getWebChromeClient();
        chrome.onReceivedTitle(la.webView, "购物车");
        la.mRightTextView.performClick();
        assertEquals(0, products());
        chrome.onReceivedTitle(la.webView, "全部订单");
        la.cartImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) visible(la, SearchFragment.class);
        search.getView().findViewById(R.id.cancel_tv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(visible(la, SearchFragment.class));
    }

    @Test
    public void payPasswordDialogClosesOnAnyHost() throws Exception {
        signIn("13800000001", "123456");
        RecentBean r = new RecentBean();
        r.sellAccid = "shop5101";
        OrderStateActivity a = start(OrderStateActivity.class, new Intent().putExtra("recentBean", r));
        // The dialog is built directly on an OrderStateActivity host, and return_back closes it
        // there as well.
        PayPasswordDialog d = new PayPasswordDialog(a);
        d.show();
        d.return_back.performClick();
        assertTrue(!d.isShowing());
    }

    @Test
    public void shopScreenTellsItsPageTheAlipayOutcome() throws Exception {
        signIn("13800000001", "123456");
        String pay = "{\"code\":\"alipay\",\"orderNo\":\"" + post("business/shopOrderRest/createOrder", "familyMemberId", "2001", "shopId", "5101",
                "products", "[{\"shopProductId\":\"5201\",\"shopProductSum\":\"1\"}]").getJSONObject("content").getString("orderNo") + "\"}";
        LifeActivity la = shop("5101");
        // With PayTask's test flag off the payment fails; with it on, the shop screen shows the
        // success toast and sends pay_success to its page.
        call(la.webView, "pay", pay);
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        com.alipay.sdk.app.PayTask.setPaidForTest(true);
        try {
            call(la.webView, "pay", pay);
            waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("pay_success", fromPage(shadowOf(la.webView).getLastEvaluatedJavascript()).getString("handlerName"));
        } finally {
            // The flag is static, so it is reset in finally; later tests see it off even if an
            // assertion here throws.
            com.alipay.sdk.app.PayTask.setPaidForTest(false);
        }
    }

    @Test
    public void shopScreensOrderPageAsksForARefundPicture() throws Exception {
        signIn("13800000001", "123456");
        LifeActivity la = shop("5101");
        // AndroidUpdateComplaintPic opens a picture popup on the shop screen as well.
        call(la.webView, "AndroidUpdateComplaintPic", null);
        assertNotNull(shadowOf(SmartApplication.application).getLatestPopupWindow());
    }
}
