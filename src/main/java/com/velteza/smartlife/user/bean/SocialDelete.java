package com.velteza.smartlife.user.bean;

/**
 * Bus event: the neighbour-board post id was deleted; user is set when it was deleted from the
 * user's own profile.
 */
public class SocialDelete {
    public String id;
    public boolean user;
}
