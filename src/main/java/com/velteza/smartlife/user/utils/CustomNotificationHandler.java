/*
 * Receives the messaging SDK's custom system notifications, parses each JSON payload and turns it
 * into local database rows, preference changes, event-bus posts, home-screen broadcasts and
 * entries in the static mNetworkQueue. One eagerly created instance registers its observers during
 * class initialization. Each notification is routed first on a non-empty "id", then on a "door"
 * key, then on a numeric "type" that picks a range or a specific code. updateRecentMessage keeps a
 * summary row per owner mobile and message type with an unread count, and saveSystemMessage bumps
 * that summary before storing the full notification. The permissionUpdated flag must be set before
 * updateRecentMessage is called with "6", because it decides how that row's unread count grows.
 */
package com.velteza.smartlife.user.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.CommBean;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.ContactDelete;
import com.velteza.smartlife.user.bean.EstateMessage;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.Permission;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.bean.SystemMsg;
import com.velteza.smartlife.user.customMsg.CustomAttachParser;
import com.velteza.smartlife.user.event.AddContactEvent;
import com.velteza.smartlife.user.event.FamilyRefreshEvent;
import com.velteza.smartlife.user.xbus.Bus;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 自定义通知处理类
 */
public class CustomNotificationHandler {
    public static boolean isCall = false;
    /**
     * Assigned by the constructor; applied to the friend tip message of case "6" and to the
     * locally stored property messages of types 300–399.
     */
    public static CustomMessageConfig customMessageConfig;
    /**
     * Also assigned by the constructor, with both roaming and unread counting turned off.
     */
    public static CustomMessageConfig revokeNotification;
    /**
     * Created during class initialization, so touching the class registers the observers; static
     * fields declared below this line, such as the two queues, are still null while the
     * constructor runs, so the constructor must not use them.
     */
    private static final CustomNotificationHandler instance = new CustomNotificationHandler();

    /**
     * 网络队列
     */
    public static final LinkedBlockingQueue<JSONObject> mNetworkQueue = new LinkedBlockingQueue<>();
    /**
     * 临时队列
     */
    public static final LinkedBlockingQueue<JSONObject> tempQueue = new LinkedBlockingQueue<>();

    //附件传输进度
    Observer<AttachmentProgress> attachmentProgressObserver = new Observer<AttachmentProgress>() {
        @Override
        public void onEvent(AttachmentProgress attachmentProgress) {
            // Each progress update is forwarded unchanged to event-bus subscribers of
            // AttachmentProgress.
            Bus.getDefault().post(attachmentProgress);
        }
    };

    /**
     * 单例模式
     */
    public static CustomNotificationHandler getInstance() {
        return instance;
    }


    /**
     * 构造私有化
     */
    private CustomNotificationHandler() {
        //监听在线的自定义系统通知
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, true);
        // Registered with true here and unregistered with false in finalize; both observer fields
        // are already set when this body runs, because instance field initializers run before the
        // constructor body whatever their position in the class.
        NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(attachmentProgressObserver, true);
        //注册自定义消息附件解析器
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachParser());
        //自定义消息的配置
        customMessageConfig = new CustomMessageConfig();
        // Messages built with this config are not roamed to the user's other devices.
        customMessageConfig.enableRoaming = false;
        //撤回消息
        revokeNotification = new CustomMessageConfig();
        revokeNotification.enableRoaming = false;
        // Unlike customMessageConfig, this also keeps a message out of the unread count.
        revokeNotification.enableUnreadCount = false;
    }

    /**
     * 观察自定义系统消息的变化
     */
    public Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification customNotification) {
            // Notifications with null or empty content are ignored; any other content is parsed as
            // a JSON object and dereferenced at once.
            if (!TextUtils.isEmpty(customNotification.getContent())) {
                JSONObject jsonObject = JSON.parseObject(customNotification.getContent());
                // Priority order: a non-empty "id" only triggers a family refresh even if "door"
                // or "type" are present, and "door" wins over "type".
                if (!TextUtils.isEmpty(jsonObject.getString("id"))) {
                    Bus.getDefault().post(new FamilyRefreshEvent());
                } else if (jsonObject.containsKey("door")) {
                    DoorEventHandler.notifyMessage(jsonObject, customNotification.getSessionId());
                } else if (jsonObject.containsKey("type")) {
                    // The integer is used for the range tests, but the switch below compares the
                    // raw string, so "09" parses to 9 and reaches the permission branch, while
                    // "01" parses to 1 yet matches no case and falls to default; a non-numeric
                    // type makes parseInt throw.
                    int type = Integer.parseInt(jsonObject.getString("type"));
                    // Type 9 is tested before the 1–99 range, so it never reaches the switch; it
                    // records a permission application from the "applyPermissions" object.
                    if (type == 9) {
                        Permission permission = new Permission();
                        // Looks up an earlier application with the same applicant, respondent and
                        // current user mobile, so a repeated application refreshes that row
                        // instead of adding a second one.
                        QueryBuilder<Permission> queryBuilder = new QueryBuilder<>(Permission.class)
                                .whereEquals("applicantAccId", jsonObject.getJSONObject("applyPermissions").getString("applicantAccId"))
                                .whereAppendAnd()
                                .whereEquals("respondentAccId", jsonObject.getJSONObject("applyPermissions").getString("respondentAccId"))
                                .whereAppendAnd()
                                .whereEquals("myMobile", UserPrefs.getInstance().get("mobile"));
                        ArrayList<Permission> list = DatabaseHolder.getDbUtil().query(queryBuilder);
                        // Only the first match is refreshed; applicantAccId and respondentAccId
                        // are not copied because they are the lookup keys and already match.
                        if (list.size() > 0) {
                            Permission mPermission = list.get(0);
                            mPermission.time = customNotification.getTime();
                            mPermission.myMobile = UserPrefs.getInstance().get("mobile");
                            mPermission.msgType = "6";
                            mPermission.accid = customNotification.getSessionId();
                            mPermission.homeId = jsonObject.getJSONObject("applyPermissions").getString("homeId");
                            mPermission.homeName = jsonObject.getJSONObject("applyPermissions").getString("homeName");
                            mPermission.applicantImgPic = jsonObject.getJSONObject("applyPermissions").getString("applicantHeadImage");
                            mPermission.applicantName = jsonObject.getJSONObject("applyPermissions").getString("applicantName");
                            mPermission.isPadShowContact = jsonObject.getJSONObject("applyPermissions").getString("isPadShow");
                            mPermission.liveInThisRoom = jsonObject.getJSONObject("applyPermissions").getString("isLiving");
                            mPermission.respondentImgPic = jsonObject.getJSONObject("applyPermissions").getString("respondentHeadImage");
                            mPermission.respondentName = jsonObject.getJSONObject("applyPermissions").getString("respondentName");
                            mPermission.roomNumber = jsonObject.getJSONObject("applyPermissions").getString("roomNumber");
                            mPermission.respondentFamilyMemberId = jsonObject.getJSONObject("applyPermissions").getString("respondentFamilyMemberId");
                            mPermission.verificationInformation = jsonObject.getJSONObject("applyPermissions").getString("verificationInformation");
                            DatabaseHolder.getDbUtil().update(mPermission);
                            // Set before updateRecentMessage reads it, so the "6" summary does not
                            // count this repeat as another unread item.
                            permissionUpdated = true;
                            updateRecentMessage(customNotification, "6");
                        } else {
                            permission.time = customNotification.getTime();
                            permission.myMobile = UserPrefs.getInstance().get("mobile");
                            permission.msgType = "6";
                            permission.accid = customNotification.getSessionId();
                            permission.homeId = jsonObject.getJSONObject("applyPermissions").getString("homeId");
                            permission.homeName = jsonObject.getJSONObject("applyPermissions").getString("homeName");
                            permission.applicantAccId = jsonObject.getJSONObject("applyPermissions").getString("applicantAccId");
                            permission.applicantImgPic = jsonObject.getJSONObject("applyPermissions").getString("applicantHeadImage");
                            permission.applicantName = jsonObject.getJSONObject("applyPermissions").getString("applicantName");
                            permission.isPadShowContact = jsonObject.getJSONObject("applyPermissions").getString("isPadShow");
                            permission.liveInThisRoom = jsonObject.getJSONObject("applyPermissions").getString("isLiving");
                            permission.respondentAccId = jsonObject.getJSONObject("applyPermissions").getString("respondentAccId");
                            permission.respondentImgPic = jsonObject.getJSONObject("applyPermissions").getString("respondentHeadImage");
                            permission.respondentName = jsonObject.getJSONObject("applyPermissions").getString("respondentName");
                            permission.roomNumber = jsonObject.getJSONObject("applyPermissions").getString("roomNumber");
                            permission.respondentFamilyMemberId = jsonObject.getJSONObject("applyPermissions").getString("respondentFamilyMemberId");
                            permission.verificationInformation = jsonObject.getJSONObject("applyPermissions").getString("verificationInformation");
                            // A new application raises the "6" unread count by one; the summary is
                            // written before the Permission row is saved.
                            permissionUpdated = false;
                            updateRecentMessage(customNotification, "6");
                            DatabaseHolder.getDbUtil().save(permission);
                        }
                        // An empty EstateMessage is posted after either path as a refresh signal.
                        Bus.getDefault().post(new EstateMessage());
                    } else if (type >= 1 && type <= 99) {
                        switch (jsonObject.getString("type")) {
                            //家庭加入成功
                            case "1":
                                boolean isExitis = false;
                                //判断发起人是否是自己
                                if (!TextUtils.equals(jsonObject.getJSONObject("initiator").getString("accid"), UserPrefs.getInstance().get("accid"))) {
                                    if (!TextUtils.isEmpty(jsonObject.getString("homeId"))) {
                                        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("family")) && CommonUtils.isJson(UserPrefs.getInstance().get("family"))) {
                                            List<FamilyBean> familyList = JSON.parseArray(UserPrefs.getInstance().get("family"), FamilyBean.class);
                                            for (FamilyBean familyBean : familyList) {
                                                if (TextUtils.equals(familyBean.id, jsonObject.getString("homeId"))) {
                                                    isExitis = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                } else {
                                    Intent intent = new Intent("HomeActivityRefreshData");
                                    intent.putExtra("permission", "addNewFamily");
                                    UserPrefs.getInstance().put("tourist", "false");
                                    // chat_time and quitDialogState are added to the payload
                                    // before queueing; this join uses state 1, while the other
                                    // queued cases use 200, 10, 105 and 106.
                                    jsonObject.put("chat_time", customNotification.getTime());
                                    jsonObject.put("quitDialogState", 1);
                                    mNetworkQueue.add(jsonObject);
                                    SmartApplication.application.sendBroadcast(intent);
                                }
                                saveSystemMessage(customNotification);
                                break;
                            case "5":
                                // A new contact request posts an event, sets the addContact flag
                                // and is saved as a system message.
                                Bus.getDefault().post(new AddContactEvent());
                                UserPrefs.getInstance().put("addContact", true);
                                saveSystemMessage(customNotification);
                                break;
                            //通过验证
                            case "6":
                                // A local tip message in the P2P session with the agreeing party;
                                // status success makes it appear as delivered, and the
                                // from-account is set to a greeting text.
                                IMMessage imMessage = MessageBuilder.createTipMessage(jsonObject.getJSONObject("agreedToParty").getString("accid"), SessionTypeEnum.P2P);
                                imMessage.setConfig(customMessageConfig);
                                imMessage.setStatus(MsgStatusEnum.success);
                                imMessage.setFromAccount("我们已经成为好友，现在开始聊天吧~");
                                // map is SmartApplication.stringParams itself, so the headImage
                                // and nickName entries put here stay in that shared map for every
                                // other user of it.
                                HashMap<String, Object> map = SmartApplication.stringParams;
                                map.put("imgPic", UserPrefs.getInstance().get("headImage"));
                                map.put("nickName", UserPrefs.getInstance().get("nickName"));
                                imMessage.setRemoteExtension(map);
                                //插入本地数据库
                                NIMClient.getService(MsgService.class).saveMessageToLocal(imMessage, true);
                                ContactBean contactBean = new ContactBean();
                                contactBean.accid = jsonObject.getJSONObject("agreedToParty").getString("accid");
                                contactBean.id = jsonObject.getJSONObject("agreedToParty").getString("id");
                                contactBean.nickName = jsonObject.getJSONObject("agreedToParty").getString("nickName");
                                contactBean.memberType = jsonObject.getJSONObject("agreedToParty").getString("memberType");
                                contactBean.myMobile = UserPrefs.getInstance().get("mobile");
                                contactBean.headImage = jsonObject.getJSONObject("agreedToParty").getString("headImage");
                                contactBean.friendNickName = jsonObject.getJSONObject("agreedToParty").getString("primitive");
                                contactBean.familyMemberId = jsonObject.getJSONObject("agreedToParty").getString("familyMemberId");
                                contactBean.friendMobile = jsonObject.getJSONObject("agreedToParty").getString("mobile");
                                // The sort letter is the uppercased first character of the
                                // nickname's pinyin; a pinyin starting with "l" gives "L", and one
                                // starting with a digit or an empty result gives "#".
                                String pinyin = PinyinUtils.getPinYin(contactBean.nickName);
                                // A remark is kept only when the display name differs from the
                                // friend's "primitive" name.
                                if (!contactBean.nickName.equals(contactBean.friendNickName)) {
                                    contactBean.remark = contactBean.nickName;
                                }
                                String sortString;
                                if (TextUtils.isEmpty(pinyin)) {
                                    sortString = "#";
                                } else {
                                    sortString = pinyin.substring(0, 1).toUpperCase();
                                }
                                // 正则表达式，判断首字母是否是英文字母
                                if (sortString.matches("[A-Z]")) {
                                    contactBean.sortLetters = sortString.toUpperCase();
                                } else {
                                    contactBean.sortLetters = "#";
                                }
                                DatabaseHolder.getDbUtil().save(contactBean);//保存到数据库
                                // The new contact is announced as a CommBean with isDel false,
                                // followed by a ContactDelete event.
                                CommBean commBean = new CommBean();
                                commBean.id = contactBean.id;
                                commBean.familyMemberId = contactBean.familyMemberId;
                                commBean.nickName = contactBean.nickName;
                                commBean.accid = contactBean.accid;
                                commBean.isDel = false;
                                Bus.getDefault().post(commBean);
                                Bus.getDefault().post(new ContactDelete());
                                saveSystemMessage(customNotification);
                                break;
                            case "7":
                                saveSystemMessage(customNotification);
                                break;
                            case "10":
                                // Unlike case "1", no initiator check is made and no system
                                // message is saved; the user is also marked as owner and the
                                // payload is queued with state 200.
                                Intent intent = new Intent("HomeActivityRefreshData");
                                intent.putExtra("permission", "addNewFamily");
                                SmartApplication.application.sendBroadcast(intent);
                                UserPrefs.getInstance().put("tourist", "false");
                                UserPrefs.getInstance().put("isOwner", "true");
                                jsonObject.put("chat_time", customNotification.getTime());
                                jsonObject.put("quitDialogState", 200);
                                mNetworkQueue.add(jsonObject);
                                break;
                            //移除家庭
                            case "2":
                                // Leaving a home is queued, with state 10, only when the current
                                // user is the initiator; the system message is saved either way.
                                if (TextUtils.equals(UserPrefs.getInstance().get("accid"), jsonObject.getJSONObject("initiator")
                                        .getString("accid"))) {
                                    Intent intent1 = new Intent("HomeActivityRefreshData");
                                    intent1.putExtra("permission", "removeFamily");
                                    SmartApplication.application.sendBroadcast(intent1);
                                    jsonObject.put("quitDialogState", 10);
                                    jsonObject.put("chat_time", customNotification.getTime());
                                    mNetworkQueue.add(jsonObject);
                                }
                                saveSystemMessage(customNotification);
                                break;
                            default:
                                break;
                        }
                    } else if (type >= 300 && type <= 399) {
                        // updateRecentMessage parses the original content again, so it still sees
                        // the original type; the overwrite to "301" changes only this jsonObject.
                        updateRecentMessage(customNotification, "2");
                        jsonObject.put("type","301");
                        // The attachment serializes the live jsonObject, so its JSON carries type
                        // "301" and would also show any later change to that object.
                        IMMessage imMessage = MessageBuilder.createCustomMessage(jsonObject.getJSONObject("propertyInformation").getString("accid"), SessionTypeEnum.P2P,new MsgAttachment() {
                            @Override
                            public String toJson(boolean b) {
                                return jsonObject.toJSONString();
                            }
                        });
                        // Same shared stringParams map as in case "6", so these entries persist
                        // there too.
                        HashMap<String, Object> map = SmartApplication.stringParams;
                        map.put("imgPic", UserPrefs.getInstance().get("headImage"));
                        map.put("nickName", UserPrefs.getInstance().get("nickName"));
                        imMessage.setConfig(customMessageConfig);
                        imMessage.setStatus(MsgStatusEnum.success);
                        imMessage.setRemoteExtension(map);
                        //插入本地数据库
                        NIMClient.getService(MsgService.class).saveMessageToLocal(imMessage, false);
                        // Built from "contents" and "propertyInformation"; the sender picture here
                        // comes from "imgPic", while the "2" summary reads "headImage" from the
                        // same object.
                        EstateMessage estateMessage = new EstateMessage();
                        estateMessage.accid = jsonObject.getJSONObject("propertyInformation").getString("accid");
                        estateMessage.links = jsonObject.getJSONObject("contents").getString("links");
                        estateMessage.communityId = jsonObject.getJSONObject("contents").getString("communityId");
                        estateMessage.communityName = jsonObject.getJSONObject("contents").getString("communityName");
                        estateMessage.img = jsonObject.getJSONObject("contents").getString("img");
                        estateMessage.mobile = jsonObject.getJSONObject("propertyInformation").getString("mobile");
                        estateMessage.nickName = jsonObject.getJSONObject("propertyInformation").getString("nickName");
                        estateMessage.imgPic = jsonObject.getJSONObject("propertyInformation").getString("imgPic");
                        estateMessage.content = jsonObject.getJSONObject("contents").getString("content");
                        estateMessage.myMobile = UserPrefs.getInstance().get("mobile");
                        estateMessage.time = customNotification.getTime();
                        // Saved before posting, so listeners get the populated object rather than
                        // the empty refresh signal other branches send.
                        DatabaseHolder.getDbUtil().save(estateMessage);
                        Bus.getDefault().post(estateMessage);
                    } else if (type >= 200 && type <= 299) {
                        // Types 200–299 only update the "5" summary from "orderInfo" and post a
                        // refresh signal.
                        updateRecentMessage(customNotification, "5");
                        Bus.getDefault().post(new EstateMessage());
                    } else if (type == 105) {   //移除平板房间
                        // Type 105 removes a tablet room: the home screen is told to drop the
                        // family, familyInfo.accid is stored as pad_Aid and the payload is queued
                        // with state 105.
                        Intent intent1 = new Intent("HomeActivityRefreshData");
                        intent1.putExtra("permission", "removeFamily");
                        SmartApplication.application.sendBroadcast(intent1);
                        UserPrefs.getInstance().put("pad_Aid", jsonObject.getJSONObject("familyInfo").getString("accid"));
                        jsonObject.put("quitDialogState", type);
                        jsonObject.put("chat_time", customNotification.getTime());
                        mNetworkQueue.add(jsonObject);
                    } else if (type == 106) {   //加入平板房间
                        // Type 106 mirrors 105 with an add broadcast and state 106.
                        Intent intent1 = new Intent("HomeActivityRefreshData");
                        intent1.putExtra("permission", "addNewFamily");
                        SmartApplication.application.sendBroadcast(intent1);
                        UserPrefs.getInstance().put("pad_Aid", jsonObject.getJSONObject("familyInfo").getString("accid"));
                        jsonObject.put("quitDialogState", type);
                        jsonObject.put("chat_time", customNotification.getTime());
                        mNetworkQueue.add(jsonObject);
                    } else if (type == 107) {
                        // Type 107 is only stored as a system message; any other type, such as 0,
                        // 100–104, 108–199 or 400 and above, is dropped.
                        saveSystemMessage(customNotification);
                    }
                }
            }
        }
    };
    /**
     * Instance flag, false by default; the type-9 branch sets it just before calling
     * updateRecentMessage with "6", and it is never reset, so it only has meaning for that call.
     */
    boolean permissionUpdated;

    /**
     * 保存相关的本地数据
     */
    private void updateRecentMessage(CustomNotification customNotification, String message) {
        // Summary rows are looked up by the current mobile and message type; at most the first
        // match is used.
        QueryBuilder<RecentBean> queryBuilder = new QueryBuilder<RecentBean>(RecentBean.class).whereEquals("myMobile", UserPrefs.getInstance().get("mobile"))
                .whereAppendAnd()
                .whereEquals("msgType", message);
        // Re-parsed from the notification, so changes callers made to their own parsed copy are
        // not seen here.
        JSONObject jsonObject = JSON.parseObject(customNotification.getContent());
        ArrayList<RecentBean> list = DatabaseHolder.getDbUtil().query(queryBuilder);
        //当前没有搜索到数据
        if (list.size() == 0) {
            // No summary yet for this type: a new row starts with unread count 1, except the
            // "else" layout below, which leaves it at its default.
            RecentBean recentBean = new RecentBean();
            // "1" rows hold the whole raw content and the payload's homeId, and take the
            // notification's session id as accid.
            if (TextUtils.equals("1", message)) {
                recentBean.myMobile = UserPrefs.getInstance().get("mobile");
                recentBean.systemMsg = customNotification.getContent();
                recentBean.msgType = message;
                recentBean.time = customNotification.getTime();
                recentBean.accid = customNotification.getSessionId();
                recentBean.homeId = jsonObject.getString("homeId");
                recentBean.unreadCount = 1;
            } else {
                recentBean.myMobile = UserPrefs.getInstance().get("mobile");
                recentBean.time = customNotification.getTime();
                if (TextUtils.equals("5", message)) {
                    // "5" rows show the buyer message from "orderInfo" and keep the seller accid.
                    recentBean.systemMsg = jsonObject.getJSONObject("orderInfo").getString("buyerMessage");
                    recentBean.unreadCount = 1;
                    recentBean.sellAccid = jsonObject.getJSONObject("orderInfo").getString("sellerAccid");
                    recentBean.accid = "123";
                } else if (TextUtils.equals("6", message)) {
                    // "6" rows show a fixed pending-permission text under a fixed accid.
                    recentBean.systemMsg = "您有新的待处理权限申请";
                    recentBean.accid = "111111111";
                    recentBean.unreadCount = 1;
                } else if (TextUtils.equals("2", message)) {
                    recentBean.unreadCount = 1;
                    // "2" rows show the property notice content, with "[物业通知]" as the content
                    // label.
                    recentBean.communityName = jsonObject.getJSONObject("contents").getString("communityName");
                    recentBean.imgPic = jsonObject.getJSONObject("propertyInformation").getString("headImage");
                    recentBean.accid = jsonObject.getJSONObject("propertyInformation").getString("accid");
                    recentBean.nickName = jsonObject.getJSONObject("propertyInformation").getString("nickName");
                    recentBean.systemMsg = jsonObject.getJSONObject("contents").getString("content");
                    recentBean.content = "[物业通知]";
                    recentBean.mobile = jsonObject.getJSONObject("propertyInformation").getString("mobile");
                } else {
                    recentBean.systemMsg = jsonObject.getJSONObject("contents").getString("content");
                    recentBean.imgPic = jsonObject.getJSONObject("propertyInformation").getString("headImage");
                    recentBean.accid = jsonObject.getJSONObject("propertyInformation").getString("accid");
                    recentBean.nickName = jsonObject.getJSONObject("propertyInformation").getString("nickName");
                }
                // Set after the branches, so every non-"1" row is stored under the type it was
                // queried with.
                recentBean.msgType = message;
            }
            DatabaseHolder.getDbUtil().save(recentBean);
        } else {
            // Existing summary: text is refreshed and the count usually grows by one.
            RecentBean recentBean = list.get(0);
            if (TextUtils.equals("1", message)) {
                recentBean.systemMsg = customNotification.getContent();
                recentBean.unreadCount = recentBean.unreadCount + 1;
            } else if (TextUtils.equals("5", message)) {
                recentBean.systemMsg = jsonObject.getJSONObject("orderInfo").getString("buyerMessage");
                recentBean.unreadCount = recentBean.unreadCount + 1;
            } else if (TextUtils.equals("6", message)) {
                recentBean.systemMsg = "您有新的待处理权限申请";
                // For a refreshed repeat application the count is not raised: unread 3 stays 3,
                // and only 0 becomes 1; a new application turns 3 into 4.
                if (permissionUpdated) {
                    if (recentBean.unreadCount == 0) {
                        recentBean.unreadCount = 1;
                    }
                } else
                    recentBean.unreadCount = recentBean.unreadCount + 1;
            } else if (TextUtils.equals("2", message)) {
                recentBean.systemMsg = jsonObject.getJSONObject("contents").getString("content");
                recentBean.unreadCount = recentBean.unreadCount + 1;
            } else {
                // This layout refreshes the text but leaves the unread count unchanged.
                recentBean.systemMsg = jsonObject.getJSONObject("contents").getString("content");
            }
            // The time always moves to the latest notification, and save is used for the existing
            // row as well.
            recentBean.time = customNotification.getTime();
            DatabaseHolder.getDbUtil().save(recentBean);
        }
    }


    /**
     * 保存系统本地聊天的记录
     *
     * @param customNotification 自定义通知
     **/
    private void saveSystemMessage(CustomNotification customNotification) {
        // Bumps the "1" summary first, so every stored system message also raises that unread
        // count by one.
        updateRecentMessage(customNotification, "1");
        SystemMsg systemMsg = new SystemMsg();
        systemMsg.accid = customNotification.getSessionId();
        systemMsg.myMobile = UserPrefs.getInstance().get("mobile");
        systemMsg.msgType = "1";
        systemMsg.time = customNotification.getTime();
        systemMsg.systemMsg = customNotification.getContent();
        // homeId comes from the current preference, not from the payload as in the "1" summary.
        systemMsg.homeId = UserPrefs.getInstance().get("homeId");
        DatabaseHolder.getDbUtil().save(systemMsg);
        // Empty EstateMessage as a refresh signal once the row is stored.
        Bus.getDefault().post(new EstateMessage());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Unregisters, with false, the two observers the constructor registered with true.
        NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(attachmentProgressObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, false);
    }
}
