// Stand-in for the WeChat open SDK's IWXAPI (no registry serves the SDK; WeChat is not installed here).
package com.tencent.mm.opensdk.openapi;

public interface IWXAPI {
    boolean isWXAppInstalled();
}
