/*
 * Plain holder for one location fix. The numeric fields stay at zero until set, the provider
 * starts as an empty string, and the constructor's Context is not kept.
 */
package jp.jalberel.data;

import android.content.Context;

/**
 * 位置情報（緯度・経度・精度・取得方法）。取得方法は未設定の場合""（不明）。
 */
public class LocaleClass {
	private double lat;
	private double lon;
	private float accuracy;
	private String provider = "";

	public LocaleClass(Context context) {
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
}
