/*
 * Map overlay that keeps its pins in its own list and shows them as tappable balloons. Pins are
 * added through addItem. A tap on a balloon titled "コメント" opens UploadDetailActivity with the
 * comment and trip ids given to the constructor.
 */
package jp.jalberel.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

import jp.jalberel.UploadDetailActivity;

public class MyBalloonOverlay extends BalloonItemizedOverlay<OverlayItem> {
	/**
	 * アイテムを格納するArrayList
	 */
	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
	
	private String Commentid;
	
	private String Tripid;

	/**
	 * コンテキスト
	 */
	private Context mCtx;

	/**
	 * コンストラクタ
	 * @param defaultMarker
	 * @param mapView
	 * @param comment
	 * @param tripid
	 */
    public MyBalloonOverlay(Drawable defaultMarker, MapView mapView, String comment, String tripid) {
            // boundCenter anchors the marker image's centre on each item's point.
            super(boundCenter(defaultMarker), mapView);

            // コンテキストを保持しておく
            mCtx = mapView.getContext();
            this.Commentid = comment;
            this.Tripid = tripid;
    }

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	/**
	 * アイテムを追加する
	 * @param oi オーバーレイアイテム
	 */
	public void addItem(OverlayItem oi) {
		mItems.add(oi);
		// populate makes the base class re-read size() and createItem(), so an item added without
		// it would not be drawn.
		populate();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		
		// Only comment balloons navigate, and all of them pass the same Commentid and Tripid held
		// by this overlay.
		if(item.getTitle().equals("コメント")){
			
			Log.d("item", "item:"+Commentid);
            Intent intent = new Intent(mCtx, UploadDetailActivity.class);
            intent.putExtra("f_id", Commentid);
            intent.putExtra("Tripid", Tripid);
            intent.putExtra("back", "back");
            intent.setAction(Intent.ACTION_VIEW);
            mCtx.startActivity(intent);
            
		}
			
		// Every tap is reported as handled, whatever its title.
		return true;
	}
}
