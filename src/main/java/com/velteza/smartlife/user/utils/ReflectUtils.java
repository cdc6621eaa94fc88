/*
 * Wraps an object so that field(name) can read a named field by reflection and wrap its value,
 * which allows chained lookups. get() unwraps the current value with the caller's type.
 */
package com.velteza.smartlife.user.utils;

import java.lang.reflect.Field;

/**
 * Reads a field by name, declared in the object's class or any superclass:
 * {@code ReflectUtils.on(obj).field("mMax").get()}.
 */
public class ReflectUtils {

    private final Object object;

    private ReflectUtils(Object object) {
        this.object = object;
    }

    public static ReflectUtils on(Object object) {
        return new ReflectUtils(object);
    }

    public ReflectUtils field(String name) {
        // The search starts at the runtime class, so a subclass field hides a superclass field of
        // the same name. A wrapped null fails here with NullPointerException.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return new ReflectUtils(f.get(object));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + object.getClass());
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        // An unchecked cast: a wrong T only fails at the caller's assignment, with
        // ClassCastException.
        return (T) object;
    }
}
