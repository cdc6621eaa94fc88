/*
 * Lets an adapter hand out its rows as index items by position.
 */
package com.velteza.smartlife.user.widget;

public interface IndexAdapter {
    public IndexItem getItem(int index);
}
