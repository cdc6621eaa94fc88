package com.velteza.smartlife.user.device;

import android.text.TextUtils;
import android.view.Surface;

import com.alibaba.fastjson.JSONObject;
import com.gallera.nativedoorguard.DoorManager.CommandDef;
import com.gallera.nativedoorguard.DoorManager.DoorManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.velteza.smartlife.user.ui.DoorManagerActivity;

/**
 * The door intercom. Commands to a family's pad go as NIM custom notifications {"door":code,...}
 * to the pad's account; the pad answers with the door events DoorEventHandler handles. The audio
 * and video stream with the door unit runs through the native DoorManager.
 * <p>
 * Codes sent to the pad:
 * <ul>
 * <li>1 {door}: this account answers the ringing call (the pad tells the others door=1 and
 * answers door=4 {param, ip_address, timeout});</li>
 * <li>2 {door, param?}: hang up the call of session param, or decline a ringing call (no param);</li>
 * <li>5 {door, name}: watch the door device name (the pad answers door=4);</li>
 * <li>7 {door}: open the door (the pad answers door=7 {unlock});</li>
 * <li>8 {door}: list the door devices (the pad answers door=8 {content: DeviceModen array}).</li>
 * </ul>
 */
public class DeviceApi {
    public static final int DOOR_ACCEPT = 1;
    public static final int DOOR_HANGUP = 2;
    public static final int DOOR_MONITOR = 5;
    public static final int DOOR_UNLOCK = 7;
    public static final int DOOR_DEVICES = 8;

    private static DoorManager doorManager;
    private static boolean streaming;

    /** Prepares the door client for a call screen. */
    public static void initDoorMessage() {
        if (doorManager == null) {
            doorManager = new DoorManager();
            doorManager.Initialize();
        }
    }

    /** The surface the door video is drawn on; null detaches it. */
    public static void setSurfaceView(Surface surface) {
        if (doorManager != null) {
            doorManager.SetSurface(surface);
        }
    }

    /** Tells the pad this account answers its call. */
    public static void acceptDoorManager(String padAccid) {
        send(padAccid, command(DOOR_ACCEPT));
    }

    /**
     * Opens the stream with the door unit at ip. duplex 0 is push-to-talk: it starts listening
     * and startSpeak/stopSpeak switch the direction. Returns whether the stream started.
     */
    public static boolean acceptDoorManager(String ip, int timeout, int sampleRate, int channel,
                                            int bitsPerSample, int duplex, long sessionId) {
        initDoorMessage();
        stopStream();
        streaming = doorManager.Start(ip, timeout, sampleRate, channel, bitsPerSample, duplex, sessionId);
        if (streaming && duplex == 0) {
            doorManager.SetAudioMode(CommandDef.AUDIO_ENABLE_RECV);
        }
        return streaming;
    }

    /** Declines the call that is ringing (from DoorManagerActivity.padAccid). */
    public static void hangupDoor() {
        send(DoorManagerActivity.padAccid, command(DOOR_HANGUP));
        stopStream();
    }

    /** Ends the call of sessionId with the pad. */
    public static void hangupDoor(String padAccid, String sessionId) {
        JSONObject json = command(DOOR_HANGUP);
        json.put("param", sessionId);
        send(padAccid, json);
        stopStream();
    }

    public static void openDoor(String padAccid) {
        send(padAccid, command(DOOR_UNLOCK));
    }

    /** Asks the pad to connect its door device deviceName for watching. */
    public static void doorCall(String padAccid, String deviceName) {
        JSONObject json = command(DOOR_MONITOR);
        json.put("name", deviceName);
        send(padAccid, json);
    }

    /** Asks the pad for its door devices; they arrive as door=8. */
    public static void getDeviceModens(String padAccid) {
        send(padAccid, command(DOOR_DEVICES));
    }

    /** Push-to-talk: the microphone goes to the door. */
    public static void startSpeak() {
        if (streaming) {
            doorManager.SetAudioMode(CommandDef.AUDIO_ENABLE_SEND);
        }
    }

    /** Push-to-talk released: back to listening. */
    public static void stopSpeak() {
        if (streaming) {
            doorManager.SetAudioMode(CommandDef.AUDIO_ENABLE_RECV);
        }
    }

    /** Closes the stream and releases the door client. */
    public static void unInstall() {
        stopStream();
        if (doorManager != null) {
            doorManager.Unitialize();
            doorManager = null;
        }
    }

    private static void stopStream() {
        if (streaming) {
            streaming = false;
            doorManager.Stop();
        }
    }

    private static JSONObject command(int code) {
        JSONObject json = new JSONObject();
        json.put("door", code);
        return json;
    }

    private static void send(String padAccid, JSONObject content) {
        if (TextUtils.isEmpty(padAccid)) {
            return;
        }
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(padAccid);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setContent(content.toJSONString());
        NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }
}
