/*
 * Keeps a process-wide registry of target objects and dispatches posted events to their annotated
 * one-argument methods. register and unregister match targets by identity under the list's lock,
 * and post either delivers at once or queues the event on the main looper. deliver walks a
 * snapshot of the targets and, for each class, a cached list of receiver methods found by
 * reflection up the superclass chain. An exception from a receiver propagates out of deliver and
 * stops the remaining deliveries.
 */
package com.velteza.smartlife.user.xbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus. Registered objects receive posted events in their @BusReceiver methods whose
 * parameter type is assignable from the event's class. Delivery is on the main thread: at once
 * when posted from it, otherwise through the main looper.
 */
public class Bus {
    private static final String TAG = "Bus";
    private static final Bus INSTANCE = new Bus();

    /**
     * Targets are compared by reference, not equals, so two equal but distinct objects are
     * separate targets; the list itself is the lock for every access.
     */
    private final List<Object> targets = new ArrayList<>();
    /**
     * Receiver methods per runtime class, filled on first lookup and never cleared; this map has
     * its own lock.
     */
    private final Map<Class<?>, List<Method>> methodCache = new HashMap<>();
    /**
     * Volatile so a change made on any thread is seen by the next register or deliver.
     */
    private volatile boolean strictMode;

    public static Bus getDefault() {
        return INSTANCE;
    }

    /**
     * In strict mode, events that reach no receiver and targets without receivers are logged.
     */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void register(Object target) {
        if (target == null) {
            return;
        }
        synchronized (targets) {
            // Registering the same object twice keeps one entry, so it is not called twice per
            // event.
            if (indexOf(target) < 0) {
                targets.add(target);
            }
        }
        // The receiver lookup runs outside the targets lock and also fills the method cache used
        // by later deliveries.
        if (strictMode && receiversOf(target.getClass()).isEmpty()) {
            Log.w(TAG, "no @BusReceiver in " + target.getClass().getName());
        }
    }

    /**
     * Removes the target; a target never registered is ignored.
     */
    public void unregister(Object target) {
        synchronized (targets) {
            int i = indexOf(target);
            if (i >= 0) {
                targets.remove(i);
            }
        }
    }

    public void post(final Object event) {
        if (event == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            // A new Handler on the main looper queues the delivery, so receivers always run on the
            // main thread, later than the post call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    private void deliver(Object event) {
        List<Object> snapshot;
        synchronized (targets) {
            // Copying under the lock lets receivers register or unregister during delivery without
            // disturbing the loop; targets added meanwhile do not get this event.
            snapshot = new ArrayList<>(targets);
        }
        boolean delivered = false;
        for (Object target : snapshot) {
            for (Method method : receiversOf(target.getClass())) {
                // A parameter type that is a supertype of the event also matches; a receiver
                // taking Object gets every event.
                if (!method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                // A receiver may have unregistered another target meanwhile.
                synchronized (targets) {
                    if (indexOf(target) < 0) {
                        // break skips only this target's remaining receivers; delivery continues
                        // with the next target.
                        break;
                    }
                }
                delivered = true;
                invoke(method, target, event);
            }
        }
        if (strictMode && !delivered) {
            Log.w(TAG, "no receiver for " + event.getClass().getName());
        }
    }

    /**
     * The receiver's own RuntimeException or Error is rethrown unwrapped so callers see the
     * original; a checked exception is wrapped in a RuntimeException.
     */
    private static void invoke(Method method, Object target, Object event) {
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private int indexOf(Object target) {
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    private List<Method> receiversOf(Class<?> cls) {
        synchronized (methodCache) {
            List<Method> methods = methodCache.get(cls);
            if (methods == null) {
                methods = new ArrayList<>();
                // Walks from the class up to but excluding Object, subclass first, so a subclass
                // method is recorded before a superclass method with the same signature.
                for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.isAnnotationPresent(BusReceiver.class) && m.getParameterTypes().length == 1
                                && !overridden(methods, m)) {
                            // setAccessible lets private and package-private receivers be invoked
                            // as well.
                            m.setAccessible(true);
                            methods.add(m);
                        }
                    }
                }
                methodCache.put(cls, methods);
            }
            return methods;
        }
    }

    /**
     * A method counts as found when an earlier, lower-level one has the same name and single
     * parameter type, so an annotated override is invoked once rather than once per level.
     */
    private static boolean overridden(List<Method> found, Method m) {
        for (Method f : found) {
            if (f.getName().equals(m.getName()) && f.getParameterTypes()[0] == m.getParameterTypes()[0]) {
                return true;
            }
        }
        return false;
    }
}
