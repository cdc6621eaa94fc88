// Stand-in for the NetEase NRTC engine's RtcConfig (no registry serves the SDK).
package com.netease.nrtc.engine.rawapi;

public class RtcConfig {
    public long channel;
    public long userId;
}
