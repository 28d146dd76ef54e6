package jp.jalberel.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

/**
 * ピンを表示するオーバーレイのクラス。
 * Every pin uses the drawable passed to the constructor, with its bottom centre on the point.
 */
public class PinItemizedOverlay extends ItemizedOverlay<PinOverlayItem> {

	/**
	 * ピンを格納するArrayList
	 */
	private ArrayList<PinOverlayItem> mItems = new ArrayList<PinOverlayItem>();

	/**
	 * コンストラクタ
	 * @param defaultMarker ピンの画像
	 */
	public PinItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * ピンを追加する
	 * @param point ピンのポイント
	 */
	public void addPoint(GeoPoint point) {
		mItems.add(new PinOverlayItem(point));
		// populate must follow every add so the base class rereads size() and createItem().
		populate();
	}

	@Override
	protected PinOverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}
}
