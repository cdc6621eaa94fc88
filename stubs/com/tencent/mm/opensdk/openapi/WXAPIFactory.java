// Stand-in for the WeChat open SDK's WXAPIFactory (no registry serves the SDK; WeChat pay is a billing
// service that is not rebuilt). The API it makes reports WeChat as not installed (none is, here) and takes every request; a
// PayReq ends, on the main thread, in the app's local broadcast "wxPay_error" (unpaid). Only a test may
// change that: setPaidForTest(true, point) makes the next payments end in "lifeActivity" with extra
// "point", as a completed WeChat payment would.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    private static volatile boolean paid;
    private static volatile String point;

    /** Test hook: whether later WeChat payments succeed, and the "point" extra they report. */
    public static void setPaidForTest(boolean paidForTest, String pointForTest) {
        paid = paidForTest;
        point = pointForTest;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof PayReq) {
                    final Intent result = paid ? new Intent("lifeActivity").putExtra("point", point) : new Intent("wxPay_error");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager.getInstance(app).sendBroadcast(result);
                        }
                    });
                }
                return true;
            }
        };
    }
}
