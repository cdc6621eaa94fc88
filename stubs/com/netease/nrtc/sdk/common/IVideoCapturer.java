// Stand-in for the NetEase NRTC engine's IVideoCapturer (no registry serves the SDK).
package com.netease.nrtc.sdk.common;

public interface IVideoCapturer {
}
