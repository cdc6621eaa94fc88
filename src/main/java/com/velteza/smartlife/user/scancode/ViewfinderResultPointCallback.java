/*
 * Passes each possible result point that the ZXing decoder reports straight to the viewfinder
 * through addPossibleResultPoint. It keeps no state beyond the view it was built with.
 */
package com.velteza.smartlife.user.scancode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

    private final ViewfinderView viewfinder;

    public ViewfinderResultPointCallback(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinder.addPossibleResultPoint(point);
    }

}
