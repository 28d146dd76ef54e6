package jp.jalberel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppServer;

/**
 * The README's start: runs the server stand-in, launches AuthActivity as the launcher would, and photographs the
 * screen that opens to target/start.png. Not part of the test run (its name has no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer.start();
		Activity auth = TestSupport.open(AuthActivity.class, null);
		Intent next = shadowOf(auth).getNextStartedActivity();
		Activity shown = next == null ? auth
				: TestSupport.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		View screen = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Opened " + shown.getClass().getSimpleName() + "; screenshot: target/start.png");
	}
}
