/*
 * Dispatches door-intercom messages by their integer "door" code: it opens the call screen for an
 * incoming call, closes or updates an open DoorManagerActivity, reports unlock results, posts a
 * device list on the Bus and shows an alarm dialog. The static DoorManagerActivity.padAccid ties
 * handling to one sender, whose accid is recorded when a call arrives. Each branch acts on the
 * application's last activity.
 */
package com.velteza.smartlife.user.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.DeviceModen;
import com.velteza.smartlife.user.ui.DoorManagerActivity;
import com.velteza.smartlife.user.xbus.Bus;

import java.util.List;

public class DoorEventHandler {
    public static void notifyMessage(JSONObject jsonObject, String accid) {
        Log.e("log", "onEvent: ");
        Log.w("test_bug_door", "json = " + jsonObject.toJSONString());
        // getInteger returns an Integer, so a missing "door" key unboxes null and throws here.
        int door = jsonObject.getInteger("door");
        // Codes 4 and 8 pass from any sender; others pass only if no sender is recorded or accid
        // matches it. Example: with padAccid "A", code 7 from "B" is dropped but code 8 from "B"
        // is handled.
        if (door == 4 || door == 8||TextUtils.isEmpty(DoorManagerActivity.padAccid)||TextUtils.equals(accid,DoorManagerActivity.padAccid)) {
            // Codes not listed below fall through with no action.
            switch (door) {
                case 0:
                    // Records the caller so later messages of this call from the same sender pass
                    // the filter.
                    DoorManagerActivity.padAccid = accid;
                    String audio_bits_per_sample = jsonObject.getString("audio_bits_per_sample");
                    String audio_channel = jsonObject.getString("audio_channel");
                    String audio_sample_rate = jsonObject.getString("audio_sample_rate");
                    Log.e("log", "onEvent: 平板未接");
                    // Started from the last activity; the extras pass session, sender, image,
                    // address and audio settings to the call screen.
                    Intent intent = new Intent(SmartApplication.application.getLastActivity(), DoorManagerActivity.class);
                    intent.putExtra("model", "0");
                    intent.putExtra("session", jsonObject.getLong("param"));
                    intent.putExtra("from", jsonObject.getString("from"));
                    intent.putExtra("pad_accid", jsonObject.getString("accid"));
                    intent.putExtra("imgPic", jsonObject.getString("imgPic"));
                    intent.putExtra("ip_address", jsonObject.getString("ip_address"));
                    intent.putExtra("duplex", jsonObject.getString("duplex"));
                    // The four parses share one try: on the first failure timeout falls back to
                    // 200 and later extras are left out, e.g. a bad audio_channel keeps timeout
                    // and bits per sample but drops channel and sample rate.
                    try {
                        intent.putExtra("timeout", Integer.parseInt(jsonObject.getString("timeout")));
                        intent.putExtra("audio_bits_per_sample", Integer.parseInt(audio_bits_per_sample));
                        intent.putExtra("audio_channel", Integer.parseInt(audio_channel));
                        intent.putExtra("audio_sample_rate", Integer.parseInt(audio_sample_rate));
                    } catch (Exception e) {
                        intent.putExtra("timeout", 200);
                        e.printStackTrace();
                    }
                    SmartApplication.application.getLastActivity().startActivity(intent);
                    CallSoundPlayer.release();
                    CallSoundPlayer.addresource(R.raw.avchat_ring);
                    break;
                // isAccept is cleared before finish, so anything reading it while the screen
                // closes already sees false.
                case 1:
                    Log.e("log", "onEvent: 已被接听");
                    Activity currentActivity = SmartApplication.application.getLastActivity();
                    if (currentActivity instanceof DoorManagerActivity) {
                        ((DoorManagerActivity) currentActivity).isAccept = false;
                        currentActivity.finish();
                    }
                    break;
                // Closes the call screen only if it is the last activity; otherwise nothing
                // happens.
                case 2:
                    Activity activity = SmartApplication.application.getLastActivity();
                    if (activity instanceof DoorManagerActivity) {
                        activity.finish();
                    }
                    break;

                // Busy reply: closes any open call screen and tells the user the door is busy.
                case 3:
                    Activity currentActivity3 = SmartApplication.application.getLastActivity();
                    if (currentActivity3 instanceof DoorManagerActivity) {
                        currentActivity3.finish();
                    }
                    ToastUtils.showToast("门口正忙,请稍后再拨");
                    break;
                // Reuses the variable declared in case 1, which switch scope allows.
                case 4:
                    currentActivity = SmartApplication.application.getLastActivity();
                    if (currentActivity instanceof DoorManagerActivity) {
                        DoorManagerActivity doorManagerActivity = (DoorManagerActivity) currentActivity;
                        doorManagerActivity.session_id = jsonObject.getLong("param");
                        String ip_address = jsonObject.getString("ip_address");
                        int time = 200;
                        try {
                            // A missing timeout also lands in the catch, since parseInt(null)
                            // throws NumberFormatException; time stays 200.
                            time = Integer.parseInt(jsonObject.getString("timeout"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // initDoor runs before connect so the connection uses this address,
                        // timeout and session.
                        doorManagerActivity.initDoor(ip_address, time, jsonObject.getLong("param"));
                        doorManagerActivity.connect();
                    }
                    break;
                case 7:
                    Activity act = SmartApplication.application.getLastActivity();
                    // getBoolean returns a Boolean, so a missing "unlock" key throws here even
                    // when no call screen is open.
                    boolean unlockResult = jsonObject.getBoolean("unlock");
                    Log.w("test_bug_door", "unlockResult = " + unlockResult);
                    if (act instanceof DoorManagerActivity) {
                        if (unlockResult) {
                            ((DoorManagerActivity) act).showDoorOpenDialog();
                        } else {
                            ToastUtils.showToast("开锁失败");
                        }
                    }
                    break;
                // Reached for any sender; the "content" string is parsed into DeviceModen items
                // and posted to the default Bus.
                case 8:
                    List<DeviceModen> deviceModens = JSON.parseArray(jsonObject.getString("content"), DeviceModen.class);
                    Bus.getDefault().post(deviceModens);
                    break;
                // Status 1 shows name plus 警报 (alarm); any other status joins name and value, e.g.
                // "Temp" and "30" give "Temp30".
                case 101:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SmartApplication.application.getLastActivity());
                    builder.setTitle("智能家居提示");
                    JSONObject jsonObject1 = jsonObject.getJSONObject("content");
                    if (jsonObject1.getIntValue("status") == 1) {
                        builder.setMessage(jsonObject1.getString("name") + "警报");
                    } else {
                        builder.setMessage(jsonObject1.getString("name") + jsonObject1.getString("value"));
                    }
                    builder.show();
                    break;
            }
        }
    }
}
