// Stand-in for the Baidu map SDK's MapStatusUpdate (no registry serves the SDK): a change of centre and/or
// zoom (null parts keep the current value).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng target;
    final Float zoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
