/*
 * Carries only the accid of a contact to delete.
 */
package com.velteza.smartlife.user.bean;

public class ContactDelete{
	public String accid;
}
