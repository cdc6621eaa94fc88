/*
 * Wraps one location client that is created with a default option set. Callers register listeners,
 * start and stop the client, and can replace the option set. Start and stop lock on the class
 * object, so calls from any instance are serialized.
 */
package com.velteza.smartlife.user.utils;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {
	public LocationClient client = null;
	private LocationClientOption defaultOption;


	/**
	 * client is an instance field, so every new helper creates its own client and applies the
	 * default option to it.
	 */
	public LocationHelper(Context locationServiceContext) {
		synchronized (LocationHelper.class) {
			if (client == null) {
				client = new LocationClient(locationServiceContext);
				client.setLocOption(getDefaultLocationClientOption());
			}
		}
	}

	/**
	 * 添加定位回调
	 */
	public boolean registerListener(BDLocationListener mListener) {
		// A null listener is not registered and the method returns false.
		boolean isSuccess = false;
		if (mListener != null) {
			client.registerLocationListener(mListener);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * 注销定位回调
	 */
	public void unregisterListener(BDLocationListener mListener) {
		if (mListener != null) {
			client.unRegisterLocationListener(mListener);
		}
	}

	/**
	 * 设置定位参数
	 * @return 是否设置成功
	 */
	public boolean setLocationOption(LocationClientOption option) {
		boolean isSuccess = false;
		if (option != null) {
			// A running client is stopped before the option changes and is not restarted, so the
			// caller must call start() again.
			if(client.isStarted())
				client.stop();
			client.setLocOption(option);
			isSuccess = true;
		}
		return isSuccess;
	}

	public LocationClientOption getDefaultLocationClientOption(){
		// Built once and cached. A scan span of 3000 means the location is requested every 3000
		// ms.
		if(defaultOption == null){
			defaultOption = new LocationClientOption();
			defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			defaultOption.setCoorType("bd09ll");
			defaultOption.setScanSpan(3000);
			defaultOption.setIsNeedAddress(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setNeedDeviceDirect(false);
			defaultOption.setLocationNotify(false);
			defaultOption.setIgnoreKillProcess(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setIsNeedLocationPoiList(true);
			defaultOption.SetIgnoreCacheException(false);
		}
		return defaultOption;
	}

	/**
	 * 开始定位
	 */
	public void start() {
		synchronized (LocationHelper.class) {
			// The isStarted checks make repeated start or stop calls do nothing instead of
			// restarting the client.
			if (client != null && !client.isStarted()) {
				client.start();
			}
		}
	}

	/**
	 * 停止定位
	 */
	public void stop() {
		synchronized (LocationHelper.class) {
			if (client != null && client.isStarted()) {
				client.stop();
			}
		}
	}

}
