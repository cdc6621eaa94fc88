package com.velteza.smartlife.user.event;

/**
 * Bus event: the pay password was entered and validated; str is that password.
 */
public class PasswordEvent {
    public String str;
}
