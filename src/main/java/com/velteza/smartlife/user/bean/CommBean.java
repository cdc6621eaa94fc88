/*
 * Holds a family member id, deletion flag, id, accid and nickname.
 */
package com.velteza.smartlife.user.bean;

public class CommBean {

    public String familyMemberId;

    public boolean isDel;

    public String id;
    public String accid;
    public String nickName;
}
