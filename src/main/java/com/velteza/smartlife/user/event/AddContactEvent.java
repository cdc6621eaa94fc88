package com.velteza.smartlife.user.event;

/**
 * Bus event: a friend request has arrived.
 */
public class AddContactEvent {
}
