package com.velteza.smartlife.user.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.netease.nimlib.sdk.Observer;
import com.velteza.smartlife.user.SmartApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the phone's own calls. When a local call rings or is taken, the registered observers
 * (an app call in progress) are told with the call state, so they can hang up.
 */
public class PhoneCallStateObserver {

    private static PhoneCallStateObserver instance;
    private final List<Observer<Integer>> observers = new ArrayList<>();
    private PhoneStateListener listener;

    public static synchronized PhoneCallStateObserver getInstance() {
        if (instance == null) {
            instance = new PhoneCallStateObserver();
        }
        return instance;
    }

    public synchronized void observeAutoHangUpForLocalPhone(Observer<Integer> observer, boolean register) {
        if (register) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        } else {
            observers.remove(observer);
        }
        listen(!observers.isEmpty());
    }

    private void listen(boolean on) {
        TelephonyManager tm = (TelephonyManager) SmartApplication.application.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        try {
            if (on && listener == null) {
                listener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        if (state != TelephonyManager.CALL_STATE_IDLE) {
                            notifyObservers(state);
                        }
                    }
                };
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            } else if (!on && listener != null) {
                tm.listen(listener, PhoneStateListener.LISTEN_NONE);
                listener = null;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void notifyObservers(int state) {
        List<Observer<Integer>> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (Observer<Integer> observer : copy) {
            observer.onEvent(state);
        }
    }
}
