/*
 * Holds one app-wide flag that marks whether a call is in progress, in a singleton made lazily
 * through a holder class.
 */
package com.velteza.smartlife.user.yuntx.util;

/**
 * SDK 呼叫状态变量，主被叫使用
 * 标记电话状态
 */
public class AVChatManager2 {

    private boolean avChatting = false;

    public static AVChatManager2 getInstance() {
        return InstanceHolder.instance;
    }

    public boolean isAVChatting() {
        return avChatting;
    }

    public void setAVChatting(boolean chating) {
        avChatting = chating;
    }

    /**
     * The JVM builds this holder, and so the instance, only on the first getInstance().
     */
    private static class InstanceHolder {
        public final static AVChatManager2 instance = new AVChatManager2();
    }
}
