// Shared helpers of the local pages: query, server calls, the native bridge, small views.
var App = (function () {
    var q = {};
    location.search.replace(/^\?/, '').split('&').forEach(function (kv) {
        if (!kv) return;
        var i = kv.indexOf('=');
        var k = i < 0 ? kv : kv.substring(0, i);
        var v = i < 0 ? '' : kv.substring(i + 1);
        try { v = decodeURIComponent(v); } catch (e) {}
        q[decodeURIComponent(k)] = v;
    });
    var server = q.server || window.SERVER_URL || 'http://127.0.0.1:8780/';
    if (server.charAt(server.length - 1) !== '/') server += '/';

    // POST form-encoded to the server; cb gets the JSON answer (a failure answer on a network error).
    function post(path, params, cb) {
        var body = [];
        for (var k in params) {
            if (params[k] !== undefined && params[k] !== null) body.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
        }
        var x = new XMLHttpRequest();
        x.open('POST', server + path.replace(/^\//, ''), true);
        x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
        x.onreadystatechange = function () {
            if (x.readyState !== 4) return;
            var r;
            try { r = JSON.parse(x.responseText); } catch (e) { r = {result: false, msg: '网络错误'}; }
            cb(r);
        };
        x.send(body.join('&'));
    }

    function img(path) {
        if (!path) return '';
        return path.indexOf('://') > 0 ? path : server + path.replace(/^\//, '');
    }

    function bridge() {
        return window.WebViewJavascriptBridge;
    }

    // Calls a native handler; without the app (a plain browser) nothing happens and cb is not called.
    function call(name, data, cb) {
        if (bridge()) bridge().callHandler(name, data, cb);
    }

    function on(name, fn) {
        if (bridge()) bridge().registerHandler(name, fn);
    }

    function esc(s) {
        return String(s === undefined || s === null ? '' : s).replace(/[&<>"']/g, function (c) {
            return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c];
        });
    }

    // The URL of a page in html/ with this page's query plus extra.
    function link(page, extra) {
        var p = {}, k, out = [];
        for (k in q) p[k] = q[k];
        for (k in extra || {}) p[k] = extra[k];
        for (k in p) out.push(encodeURIComponent(k) + '=' + encodeURIComponent(p[k]));
        var base = location.pathname.indexOf('/html/') >= 0 ? '' : 'html/';
        return base + page + '?' + out.join('&');
    }

    function toast(text) {
        var t = document.getElementById('toast');
        if (!t) {
            t = document.createElement('div');
            t.id = 'toast';
            document.body.appendChild(t);
        }
        t.textContent = text;
        t.style.display = 'block';
        clearTimeout(toast.timer);
        toast.timer = setTimeout(function () { t.style.display = 'none'; }, 2000);
    }

    function $(id) {
        return document.getElementById(id);
    }

    function title(text) {
        document.title = text;
    }

    return {q: q, server: server, post: post, img: img, call: call, on: on, esc: esc, link: link, toast: toast, $: $, title: title};
})();
