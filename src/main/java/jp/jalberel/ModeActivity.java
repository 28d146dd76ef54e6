/*
 * Shows the enabled modes as tappable icons spread over ViewPager pages and returns the chosen
 * mode id to the caller. onCreate first reads the mode_ver2 rows into modeList and derives the
 * page count, then attaches the pager adapter. The adapter creates one fragment per page. Each
 * fragment scans the activity's modeList for rows on its page and binds each icon to the ImageView
 * named after the row's row and column. A tap calls resultMode, which sets RESULT_OK with the id
 * and finishes.
 */
package jp.jalberel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.jalberel.data.DatabaseHelper;

public class ModeActivity extends FragmentActivity {
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	private DatabaseHelper dbHelper = new DatabaseHelper(this);

	/**
	 * Shared with every page fragment through getActivity(). Each entry holds String values for
	 * id, page, row, col, name and icon.
	 */
	private ArrayList<HashMap<String, Object>> modeList = 
			new ArrayList<HashMap<String, Object>>();

	/**
	 * Page count reported by the adapter; it stays 1 when no rows are read.
	 */
	private int mPgaeCount = 1;
	/**
	 * Icons per page, used only by getPageCount's page arithmetic.
	 */
	private static final int ICON_MAX = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mode);

		//表示するための情報を取得
		makeSectionList();
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	// ViewPagerへ配置する画面をセクションリストから作成
	private void makeSectionList() {

		// Ordering by f_page first makes the last row read carry the highest page. For rows on
		// pages 1, 1 and 2, mPgaeCount ends as 2.
		String sql = "select * from mode_ver2 where enable = 1 order by " +
				"f_page, f_row, f_col";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		try{
			while (cursor.moveToNext()){
				HashMap<String, Object> modeMap = new HashMap<String, Object>();
				modeMap.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
				modeMap.put("page",
						cursor.getString(cursor.getColumnIndex("f_page")));
				modeMap.put("row",
						cursor.getString(cursor.getColumnIndex("f_row")));
				modeMap.put("col",
						cursor.getString(cursor.getColumnIndex("f_col")));
				modeMap.put("name", 
						cursor.getString(cursor.getColumnIndex("f_name")));
				modeMap.put("icon", 
						cursor.getString(cursor.getColumnIndex("f_icon")));
				mPgaeCount = cursor.getInt(cursor.getColumnIndex("f_page"));
				Log.d("modeMap", "modeMap:"+modeMap);
				modeList.add(modeMap);
			}
			Log.d("modeList", "modeList:"+modeList);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// 清理
			cursor.close();
			db.close();	
		}
	}

	// ジャンルに該当する項目数を取得
	private int getPageCount(){
		String sql = "select * from mode_ver2 where enable = 1 order by f_group, f_sort";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		Map<String, Object> instData = new HashMap<String, Object>();
		try{
			while (cursor.moveToNext()) {
				instData.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
				instData.put("group",
						cursor.getString(cursor.getColumnIndex("f_group")));
				instData.put("sort",
						cursor.getString(cursor.getColumnIndex("f_sort")));
				instData.put("gname", 
						cursor.getString(cursor.getColumnIndex("f_gname")));
				instData.put("name", 
						cursor.getString(cursor.getColumnIndex("f_name")));
				instData.put("icon", 
						cursor.getString(cursor.getColumnIndex("f_icon")));

				modeList.add((HashMap<String, Object>)instData);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// 清理
			cursor.close();
			db.close();	
		}
		// The page count is the entry count divided by 20, rounded up: 45 entries give ceil(2.25)
		// = 3 pages. The method itself always returns 0.
		float page_count = (float) Math.ceil((float)modeList.size() / ICON_MAX);
		mPgaeCount = (int) page_count;
		return 0;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The chosen mode id goes back to the caller as an int extra named "id".
	 */
	public void resultMode(int ImageNo){
		Intent intent = new Intent();
		// 選択したIDをIntentに格納します。
		intent.putExtra("id", ImageNo);

		Log.d("Mode", "Mode resultMode ImageNo:"+ImageNo);
		// 第1引数にRESULE_OKもしくはRESULT_CANCELED、第二引数にIntentを指定して結果を返し
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// FragmentPagerAdapter
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// アイテムを返します 
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// The 1-based position matches f_page values, so page 1 of the data fills the first
			// tab.
			args.putInt(DummySectionFragment.ARG_SECTION_POSITION, position + 1);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			// ページを返します
			return mPgaeCount;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// The title uses the zero-based position, so the first tab reads "Page 0".
			return "Page " + position;
		}
	}
	/**
	 * ページ内にモードのアイコンを配置するフラグメント。
	 */
	@SuppressLint("ValidFragment")
	public static class DummySectionFragment extends Fragment {
		public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";

		public static final String ARG_SECTION_POSITION = "section_position";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);

			// 対象ページに存在する行数分ループ
			for(Map<String, Object> map: ((ModeActivity) getActivity()).modeList) {
				// The comparison is between strings, so f_page must be stored in plain decimal
				// form ("1", not "01") to match its page.
				if(map.get("page").equals(String.valueOf(getArguments()
						.getInt(ARG_SECTION_POSITION)))){
					// View ids are looked up by name, so row 2 col 3 needs an ImageView "simg2_3"
					// in the layout; the icon column names a drawable resource.
					String row = "simg" + map.get("row") + "_" + map.get("col");
					String icon = (String) map.get("icon");
					int imageId = getResources().
							getIdentifier(row, "id", getActivity().getPackageName());
					int imageIcon = getResources().
							getIdentifier(icon, "drawable", getActivity().getPackageName());

					// The id column is parsed as an int here; a non-numeric id throws while the
					// page is being built.
					imageClick(rootView,imageId,imageIcon,
							Integer.parseInt((String) map.get("id")));
				}
			}
			// レイヤーを戻す
			return rootView;
		}

		/**
		 * Sets the icon and wires a tap to resultMode with this entry's id, which ends the
		 * activity with that result.
		 */
		private void imageClick(View rootView, Integer id, Integer iconId, int ImageNo) {
			ImageView imageView = (ImageView) rootView.findViewById(id);
			imageView.setImageResource(iconId);

			imageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					((ModeActivity) getActivity()).resultMode(ImageNo);
				}
			});
		}

	}
}
