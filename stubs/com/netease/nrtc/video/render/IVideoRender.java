// Stand-in for the NetEase NRTC engine's IVideoRender (no registry serves the SDK).
package com.netease.nrtc.video.render;

public interface IVideoRender {
}
