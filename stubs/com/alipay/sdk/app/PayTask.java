// Stand-in for the Alipay SDK's PayTask (no registry serves the SDK; Alipay is a billing service that is
// not rebuilt): payV2 answers at once as an unpaid order (resultStatus "6001", cancelled). Only a test may
// change that: setPaidForTest(true) makes later payments answer resultStatus "9000".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paid;

    /** Test hook: whether later payments succeed. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public PayTask(Activity activity) {
    }

    /** Returns resultStatus, result and memo, as the SDK does. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
