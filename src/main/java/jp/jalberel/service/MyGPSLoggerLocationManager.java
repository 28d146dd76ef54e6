package jp.jalberel.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationListener;

import java.util.HashMap;

/**
 * 端末のLocationManagerから位置情報を受け取るクラス。
 * Fixes of the "fused" provider are passed to each registered listener on the looper given to
 * the constructor. Nothing is delivered while not allowed, and close() ends the permission for
 * good.
 */
public class MyGPSLoggerLocationManager {

	private LocationManager locationManager;

	/**
	 * コールバックを呼ぶスレッドのLooper
	 */
	private Looper looper;

	/**
	 * 位置情報の受け取りを許可するか
	 */
	private boolean allowed;

	/**
	 * 登録されたリスナーと、LocationManagerに渡したリスナーの組
	 */
	private HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param looper コールバックを呼ぶスレッドのLooper
	 * @param allowed 位置情報の受け取りを許可するか
	 */
	public MyGPSLoggerLocationManager(Context context, Looper looper, boolean allowed) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.looper = looper;
		this.allowed = allowed;
	}

	/**
	 * 位置情報の取得を開始する
	 * @param minTime 通知の最小間隔(ミリ秒)
	 * @param minDistance 通知の最小距離(メートル)
	 * @param listener リスナー
	 */
	public void requestLocationUpdates(long minTime, float minDistance, final LocationListener listener) {
		if (!allowed) {
			return;
		}
		// A listener registered again replaces its earlier request.
		removeLocationUpdates(listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, minTime, minDistance, platformListener, looper);
	}

	/**
	 * 位置情報の取得を停止する
	 * @param listener リスナー
	 */
	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}

	/**
	 * すべての取得を停止し、以後は許可しない
	 */
	public void close() {
		for (android.location.LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
		allowed = false;
	}

	public boolean isAllowed() {
		return allowed;
	}
}
