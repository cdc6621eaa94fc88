// Order cards and their actions, shared by order.html, order_search.html and order_details_notice.html.
var Orders = (function () {
    var STATES = ['待付款', '待接单', '商家已接单', '配送中', '已完成', '已取消', '退款申请中', '退款成功'];
    var q = App.q, list = {}, form = null, mainTitle = document.title;

    function when(ms) {
        var d = new Date(+ms);
        return isNaN(d) ? '' : d.getFullYear() + '-' + (d.getMonth() + 1) + '-' + d.getDate() + ' ' + d.getHours() + ':' + ('0' + d.getMinutes()).slice(-2);
    }

    function card(o, detail, payCodes) {
        list[o.orderNo] = o;
        var ev = null;
        try { ev = o.evaluate ? JSON.parse(o.evaluate) : null; } catch (e) { ev = {text: o.evaluate}; }
        var h = '<div class="card" data-no="' + App.esc(o.orderNo) + '"><div class="row"><b class="grow">' + App.esc(o.shopName) + '</b><span class="price">'
            + App.esc(STATES[o.orderStatus] || '') + '</span></div>';
        (o.items || []).forEach(function (p) {
            h += '<div class="row"><img src="' + App.esc(App.img(p.shopProductImg)) + '"><span class="grow">' + App.esc(p.shopProductName)
                + '</span><span>¥' + App.esc(p.shopProductPrice) + ' ×' + App.esc(p.shopProductSum) + '</span></div>';
        });
        h += '<div class="muted">订单号 ' + App.esc(o.orderNo) + '　' + when(o.createDate) + '</div><div>合计 <span class="price">¥' + App.esc(o.sf_money) + '</span></div>';
        if (detail && o.address) h += '<div class="muted">收货人 ' + App.esc(o.address.name) + ' ' + App.esc(o.address.mobile) + '<br>' + App.esc(o.address.address) + '</div>';
        if (detail && o.remark) h += '<div class="muted">留言 ' + App.esc(o.remark) + '</div>';
        if (ev) h += '<div class="muted">' + App.esc(ev.text) + '</div>' + (ev.img ? '<img style="width:80px" src="' + App.esc(ev.img) + '">' : '');
        h += '<div class="row" style="justify-content:flex-end;margin-top:6px">';
        if (!detail) h += '<button class="plain" data-act="detail">详情</button>';
        h += '<button class="plain" data-act="contact">联系商家</button>';
        var st = o.orderStatus;
        if (st === 0) {
            h += '<button class="plain" data-act="cancel">取消订单</button>';
            (payCodes || ['wechat', 'alipay']).forEach(function (c) {
                h += '<button data-act="pay" data-code="' + c + '">' + {wechat: '微信支付', alipay: '支付宝', yue: '余额支付'}[c] + '</button>';
            });
        } else if (st === 1 || st === 2) {
            h += '<button class="plain" data-act="complain">申请退款</button>';
        } else if (st === 3) {
            h += '<button data-act="receive">确认收货</button>';
        }
        return h + '</div></div>';
    }

    function update(o, status, evaluate, done) {
        App.post('business/shopOrderRest/updateOrderState', {familyMemberId: q.userId, orderId: o.id, orderStatus: status, evaluate: evaluate}, function (r) {
            App.toast(r.result ? '操作成功' : r.msg);
            if (r.result) done();
        });
    }

    // The review (confirm receipt) or complaint (refund) form: text and one photo that the app uploads.
    function openForm(o, kind, done) {
        form = document.createElement('div');
        form.className = 'card';
        form.innerHTML = '<textarea rows="4" placeholder="' + (kind === 'review' ? '说说商品怎么样' : '退款原因') + '"></textarea>'
            + '<img class="hide" style="width:80px"><div class="row"><button class="plain" data-f="pic">添加图片</button><span class="grow"></span>'
            + '<button data-f="ok">提交</button></div>';
        var img = form.querySelector('img'), view = document.body.firstElementChild;
        view.style.display = 'none';
        document.body.insertBefore(form, view);
        App.title(kind === 'review' ? '评论' : '申请投诉');
        form.addEventListener('click', function (e) {
            var f = e.target.dataset.f;
            if (f === 'pic') {
                App.call(kind === 'review' ? 'updateEvaludatePic' : 'AndroidUpdateComplaintPic', null, function (url) {
                    if (url) { img.src = url; img.className = ''; }
                });
            } else if (f === 'ok') {
                var text = form.querySelector('textarea').value;
                update(o, kind === 'review' ? 4 : 6, JSON.stringify({text: text, img: img.className ? '' : img.src}), function () {
                    closeForm();
                    done();
                });
            }
        });
    }

    function closeForm() {
        if (!form) return false;
        form.parentNode.removeChild(form);
        form = null;
        document.body.firstElementChild.style.display = '';
        App.title(mainTitle);
        return true;
    }

    // Wires the order buttons inside box; reload() refreshes after a change.
    function bind(box, reload) {
        box.addEventListener('click', function (e) {
            var b = e.target, c = b.closest('[data-no]');
            if (!b.dataset.act || !c) return;
            var o = list[c.dataset.no];
            switch (b.dataset.act) {
                case 'detail':
                    location.href = App.link('order_details_notice.html', {orderId: o.id, from: 'list'});
                    break;
                case 'contact':
                    App.call('contact_seller', {accid: o.sellerAccid, imgpic: App.img(o.shopImg), name: o.shopName});
                    break;
                case 'pay':
                    App.call('pay', {code: b.dataset.code, orderNo: o.orderNo, sf_money: o.sf_money});
                    break;
                case 'cancel':
                    if (confirm('确定取消该订单?')) update(o, 5, '', reload);
                    break;
                case 'receive':
                    openForm(o, 'review', reload);
                    break;
                case 'complain':
                    openForm(o, 'complaint', reload);
                    break;
            }
        });
        App.on('pay_success', function () {
            reload();
        });
        App.on('jumpLink', function () {
            if (!closeForm()) history.back();
        });
    }

    return {card: card, bind: bind, STATES: STATES};
})();
