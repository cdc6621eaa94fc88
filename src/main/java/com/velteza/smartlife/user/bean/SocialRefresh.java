package com.velteza.smartlife.user.bean;

/**
 * Bus event: the neighbour board should be reloaded.
 */
public class SocialRefresh {
}
