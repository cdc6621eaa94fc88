package com.velteza.smartlife.user.event;

/**
 * Bus event: the family data changed and should be reloaded.
 */
public class FamilyRefreshEvent {
}
