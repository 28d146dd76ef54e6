package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import jp.jalberel.data.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mode and facility pickers return the tapped icon's id. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.signedIn();
	}

	/** Icons sit at their page/row/col slot; a tap ends the picker with RESULT_OK and the row's id. */
	@Test
	public void pickersReturnTheTappedId() {
		assertPicks(Robolectric.buildActivity(ModeActivity.class).setup().get(), R.id.simg1_2, R.drawable.mode02, 2);
		assertPicks(Robolectric.buildActivity(InstitutionActivity.class).setup().get(), R.id.simg1_3, R.drawable.shi03, 3);
	}

	/** A picker re-created by the system (rotation) rebuilds its pages: the icons are back and a tap still answers. */
	@Test
	public void pickersSurviveRecreation() {
		assertPicks(Robolectric.buildActivity(ModeActivity.class).setup().recreate().get(), R.id.simg1_2, R.drawable.mode02, 2);
		assertPicks(Robolectric.buildActivity(InstitutionActivity.class).setup().recreate().get(), R.id.simg1_3, R.drawable.shi03, 3);
	}

	/** The facilities are place_ver2's rows as they stand: a disabled one is left out, a later page adds a page. */
	@Test
	public void facilitiesFollowPlaceVer2() {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("update place_ver2 set enable = '0' where f_id = ?", new Object[] { 2 });
		db.execSQL("update place_ver2 set f_page = 2 where f_id = ?", new Object[] { 4 });
		db.close();
		InstitutionActivity picker = Robolectric.buildActivity(InstitutionActivity.class).setup().get();
		assertEquals(2, ((ViewPager) picker.findViewById(R.id.pager)).getAdapter().getCount());
		assertNull(((ImageView) picker.findViewById(R.id.simg1_2)).getDrawable());
		assertNull(((ImageView) picker.findViewById(R.id.simg1_4)).getDrawable());
		assertPicks(picker, R.id.simg1_1, R.drawable.shi01, 1);
	}

	private static void assertPicks(Activity picker, int slot, int icon, int id) {
		ImageView image = (ImageView) picker.findViewById(slot);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		image.performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(id, shadowOf(picker).getResultIntent().getIntExtra("id", 0));
	}
}
