// Page side of the app's JavaScript bridge (BridgeWebView). Include it before the page's scripts:
//   WebViewJavascriptBridge.registerHandler(name, function (data, responseCallback) {...});
//   WebViewJavascriptBridge.callHandler(name, data, function (responseData) {...});
// It also fires the document event "WebViewJavascriptBridgeReady" (event.bridge) once.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var MESSAGE_URL = 'jsbridge://return/';
    var handlers = {};
    var responseCallbacks = {};
    var defaultHandler = null;
    var queue = [];
    var flushPending = false;
    var uniqueId = 1;
    var frame = null;

    function send(message) {
        queue.push(message);
        if (!flushPending) {
            flushPending = true;
            setTimeout(flush, 0);
        }
    }

    // Messages queued in one turn go out together in one frame navigation.
    function flush() {
        flushPending = false;
        if (!queue.length) {
            return;
        }
        var text = JSON.stringify(queue);
        queue = [];
        if (!frame) {
            frame = document.createElement('iframe');
            frame.style.display = 'none';
            document.documentElement.appendChild(frame);
        }
        frame.src = MESSAGE_URL + encodeURIComponent(text);
    }

    function toText(data) {
        if (data === undefined || data === null) {
            return null;
        }
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    function callHandler(handlerName, data, responseCallback) {
        var message = {handlerName: handlerName, data: toText(data)};
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        send(message);
    }

    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    function init(handler) {
        defaultHandler = handler;
    }

    function _handleMessageFromNative(text) {
        var message = JSON.parse(text);
        if (message.responseId) {
            var callback = responseCallbacks[message.responseId];
            if (callback) {
                delete responseCallbacks[message.responseId];
                callback(message.responseData);
            }
            return;
        }
        var respond = function (responseData) {
            if (message.callbackId) {
                send({responseId: message.callbackId, responseData: toText(responseData)});
            }
        };
        var handler = handlers[message.handlerName] || defaultHandler;
        if (handler) {
            handler(message.data, respond);
        }
    }

    var bridge = {
        registerHandler: registerHandler,
        callHandler: callHandler,
        init: init,
        _handleMessageFromNative: _handleMessageFromNative
    };
    window.WebViewJavascriptBridge = bridge;

    var ready = function () {
        var event = document.createEvent('Events');
        event.initEvent('WebViewJavascriptBridgeReady', false, false);
        event.bridge = bridge;
        document.dispatchEvent(event);
    };
    setTimeout(ready, 0);
})();
