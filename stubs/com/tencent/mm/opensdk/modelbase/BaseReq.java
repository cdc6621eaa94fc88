// Stand-in for the WeChat open SDK's BaseReq (no registry serves the SDK): a request sent by IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
