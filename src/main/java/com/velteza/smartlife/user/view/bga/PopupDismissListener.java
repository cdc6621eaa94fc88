/*
 * Callback interface whose single method receives the dismissed DismissedPopup.
 */
package com.velteza.smartlife.user.view.bga;

public interface PopupDismissListener {
    public void onDismiss(DismissedPopup popup);
}
