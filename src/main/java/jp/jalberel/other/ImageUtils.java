/*
 * Holds one static helper that scales a bitmap to fit the display.
 */
package jp.jalberel.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * 画像処理
 */
public class ImageUtils {

	/**
	 * 縦横比を保ったまま画面サイズに収まるよう拡大縮小した新しいBitmapを返す。
	 * 元のBitmapは呼び出し側でrecycleするため、常に別のBitmapを作る。
	 */
	public static Bitmap resizeBitmapToDisplaySize(Context context, Bitmap src) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller ratio makes both sides fit: a 4000×3000 photo on a 1080×1920 screen gives
		// min(0.27, 0.64) = 0.27, so the result is 1080×810.
		float scale = Math.min((float) metrics.widthPixels / src.getWidth(),
				(float) metrics.heightPixels / src.getHeight());
		// At least one pixel each way, because createBitmap rejects a size of zero.
		int width = Math.max(1, Math.round(src.getWidth() * scale));
		int height = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return dst;
	}
}
