// Stand-in for the WeChat open SDK's IWXAPI (no registry serves the SDK). WXAPIFactory makes the instance.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
