// Stand-in for the NetEase NRTC engine's RtcParameters (no registry serves the SDK).
package com.netease.nrtc.engine.rawapi;

import java.util.HashMap;

public class RtcParameters {
    public final HashMap<String, Object> values = new HashMap<>();
}
