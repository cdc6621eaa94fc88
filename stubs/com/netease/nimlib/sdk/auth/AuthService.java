// Stand-in for the NetEase NIM SDK's AuthService (no registry serves the SDK): sign-in against the stub server's relay.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;

public interface AuthService {
    InvocationFuture<LoginInfo> login(LoginInfo info);

    void logout();

    boolean openLocalCache(String account);
}
