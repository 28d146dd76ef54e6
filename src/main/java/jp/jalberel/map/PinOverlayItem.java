/*
 * Map pin item that carries only a position, with empty title and snippet.
 */
package jp.jalberel.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * ピンに対するオーバーレイアイテムのクラス。
 */
public class PinOverlayItem extends OverlayItem {
	
	/**
	 * コンストラクタ
	 * @param point ピンのポイント
	 */
	public PinOverlayItem(GeoPoint point) {
		super(point, "", "");
	}
}
