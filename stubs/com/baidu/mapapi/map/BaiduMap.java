// Stand-in for the Baidu map SDK's BaiduMap (no registry serves the SDK; the map renderer is not rebuilt):
// it keeps the overlays, the user's position and the map status it is given, and tells the status
// listener about each change as a finished move.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public final List<MarkerOptions> overlays = new ArrayList<>();
    public MyLocationData myLocationData;
    private MapStatus status = new MapStatus.Builder().build();
    private OnMapStatusChangeListener listener;

    public void addOverlay(MarkerOptions options) {
        overlays.add(options);
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.listener = listener;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        OnMapStatusChangeListener l = listener;
        if (l != null) {
            l.onMapStatusChangeStart(status);
        }
        status = new MapStatus(update.target != null ? update.target : status.target,
                update.zoom != null ? update.zoom : status.zoom);
        if (l != null) {
            l.onMapStatusChange(status);
            l.onMapStatusChangeFinish(status);
        }
    }
}
