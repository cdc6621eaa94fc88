/*
 * Pulls only resultStatus out of a payment result string: the text between "resultStatus={" and
 * the next closing brace. For "resultStatus={9000};memo={}" it gives "9000".
 */
package com.velteza.smartlife.user.bean;

import android.text.TextUtils;

/**
 * An Alipay result string, "resultStatus={9000};result={...};memo={...}". resultStatus 9000 is
 * paid, 8000 is pending confirmation, anything else failed.
 */
public class PayResult {
    private static final String KEY = "resultStatus={";
    private String resultStatus;

    public PayResult(String rawResult) {
        // Empty or null input, a missing key or a missing closing brace all leave resultStatus
        // null.
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        int start = rawResult.indexOf(KEY);
        if (start >= 0) {
            int end = rawResult.indexOf('}', start);
            if (end > start) {
                resultStatus = rawResult.substring(start + KEY.length(), end);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
