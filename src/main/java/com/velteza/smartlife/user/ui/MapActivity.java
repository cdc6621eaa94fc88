/*
 * Shows a map in one of two modes, chosen by the boolean "receive" intent extra. In receive mode
 * it centres and marks a location taken from the intent's "latitude", "longitude" and "zoom"
 * extras. Otherwise it asks LocationHelper for a fix, marks and zooms to the first accepted one,
 * and keeps the map's zoom in locationInfo. Tapping the right-hand view then returns locationInfo
 * as the "data" result. LocationReceiver writes straight into this activity's locationInfo,
 * baiduMap and flags, and onDestroy detaches it and stops the helper.
 */
package com.velteza.smartlife.user.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.LocationInfo;
import com.velteza.smartlife.user.utils.LocationHelper;
import com.velteza.smartlife.user.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class MapActivity extends BaseActivity
{
    MapView mapView;
    TextView rightView;
    BaiduMap baiduMap;
    LocationHelper locationHelper;
    /**
     * Created only in picking mode, so it stays null in receive mode; both LocationReceiver and
     * mapStatusListener write into it.
     */
    LocationInfo locationInfo;
    boolean receiveMode;
    /**
     * Set by LocationReceiver after it has filled locationInfo from an accepted fix; the confirm
     * tap checks it before returning a result.
     */
    private boolean locationReady=false;
    /**
     * Lets only the first accepted fix add a marker, zoom the camera and stop the helper.
     */
    boolean firstLocation=true;
    /**
     * Registered only in picking mode, where locationInfo exists.
     */
    BaiduMap.OnMapStatusChangeListener mapStatusListener=new BaiduMap.OnMapStatusChangeListener()
    {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus)
        {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus)
        {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus)
        {
            // Keeps the user's final zoom in the result as text, for example a pinch to 16.5
            // stores "16.5"; receive mode parses it back with Float.valueOf.
            locationInfo.setZoom(String.valueOf(mapStatus.zoom));
        }
    };
    View.OnClickListener clickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.chatlist_right:
                    // locationReady becomes true only after the first successful fix, so until then
                    // locationInfo has no coordinates to return.
                    if (!locationReady)
                    {
                        ToastUtils.showToast("定位尚未完成，请稍后");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("data", locationInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.back:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onPause()
    {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        mapView.onResume();
        super.onResume();
    }

    /**
     * Adds a draggable marker with the search_near icon and pans the camera to the point without
     * changing zoom; both callers then animate again with a zoom level.
     */
    private void addMarker(LatLng latLng)
    {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.draggable(true);
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.search_near)));
        baiduMap.addOverlay(options);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    @Override
    protected void onDestroy()
    {
        // The map view is destroyed first; the listener, receiver and helper references are
        // cleared afterwards.
        mapView.onDestroy();
        super.onDestroy();
        mapView.removeAllViews();
        baiduMap.setOnMapStatusChangeListener(null);
        baiduMap=null;
        mapStatusListener=null;
        locationReceiver.activity=null;
        // The helper exists only in picking mode, so in receive mode there is nothing to
        // unregister or stop.
        if (locationHelper!=null)
        {
            locationHelper.unregisterListener(locationReceiver);
            locationHelper.stop();
        }
        locationReceiver=null;
        locationHelper=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Setting the content view triggers onContentChanged, where all views and modes are set
        // up.
        setContentView(R.layout.activity_map);
    }

    private LocationReceiver locationReceiver;
    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        // The receiver must exist before picking mode registers it with the helper.
        locationReceiver=new LocationReceiver(this);
        receiveMode=getIntent().getBooleanExtra("receive",false);
        mapView = (MapView) findViewById(R.id.mapView);
        rightView = (TextView) findViewById(R.id.chatlist_right);
        rightView.setOnClickListener(clickListener);
        findViewById(R.id.back).setOnClickListener(clickListener);
        if (receiveMode)
        {
            // In receive mode the confirm view is hidden, so no result can be sent back.
            rightView.setVisibility(View.GONE);
        }
        baiduMap = mapView.getMap();
        if (receiveMode)
        {
            // Missing coordinate extras fall back to 0,0.
            double latitude = getIntent().getDoubleExtra("latitude",0d);
            double longitude = getIntent().getDoubleExtra("longitude",0d);
            String zoom = getIntent().getStringExtra("zoom");
            MyLocationData build = new MyLocationData.Builder()
                    .direction(100)
                    .latitude(latitude)
                    .longitude(longitude).build();
            baiduMap.setMyLocationData(build);
            LatLng latLng = new LatLng(latitude,longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            // A missing or empty zoom falls back to 18; "15.0" gives 15f, while non-numeric text
            // makes Float.valueOf throw NumberFormatException.
            if (TextUtils.isEmpty(zoom))
            {
                builder.target(latLng).zoom(18f);
            }
            else
            {
                builder.target(latLng).zoom(Float.valueOf(zoom));
            }
            // addMarker pans to the point first; the animation below then sets the zoom as well.
            addMarker(latLng);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            baiduMap.animateMapStatus(mapStatusUpdate);
        }
        else
        {
            locationInfo = new LocationInfo();
            locationHelper = new LocationHelper(SmartApplication.application);
            locationHelper.registerListener(locationReceiver);
            // The helper supplies its own default client options before start is called.
            locationHelper.setLocationOption(locationHelper.getDefaultLocationClientOption());
            locationHelper.start();
            baiduMap.setOnMapStatusChangeListener(mapStatusListener);
        }
    }

    /**
     * Receives fixes from LocationHelper and reaches the activity through the strong activity
     * field; activityRef is stored but not read here.
     */
    static class LocationReceiver implements BDLocationListener
    {

        WeakReference<MapActivity> activityRef;
        MapActivity activity;

        LocationReceiver(MapActivity activity)
        {
            activityRef=new WeakReference<MapActivity>(activity);
            this.activity=activity;
        }

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // Only GPS, network and offline fixes are accepted; any other type, or a null
            // location, leaves locationReady false and the confirm tap blocked.
            if (location!=null && (location.getLocType()==BDLocation.TypeGpsLocation
                    || location.getLocType()==BDLocation.TypeNetWorkLocation
                    || location.getLocType()==BDLocation.TypeOffLineLocation))
            {
                activity.locationInfo.setLatitude(location.getLatitude());
                activity.locationInfo.setLongitude(location.getLongitude());
                activity.locationInfo.setAddress(location.getAddress().address);
                // The zoom is taken from the current map state, so the result carries a zoom even
                // if the user never moves the map.
                activity.locationInfo.setZoom(String.valueOf(activity.baiduMap.getMapStatus().zoom));
                MyLocationData build = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(100)
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                activity.baiduMap.setMyLocationData(build);

                // On the first fix the camera moves to zoom 18; later fixes only update the
                // location dot and locationInfo.
                if (activity.firstLocation)
                {
                    activity.firstLocation = false;
                    LatLng latLng=new LatLng(location.getLatitude(),location.getLongitude());
                    activity.addMarker(latLng);
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(latLng).zoom(18f);
                    activity.baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    //定位一次后就关闭服务
                    activity.locationHelper.stop();
                }
                activity.locationReady = true;//定位成功
            }
        }
    }
}
