/*
 * Supplies a row's string label, which ZSideBar groups and displays.
 */
package com.velteza.smartlife.user.widget;

public interface IndexItem {
    public String getIndex();
}
