/*
 * Lets the user pick an institution from pages of icons and returns the chosen id to the calling
 * activity. onCreate loads the enabled rows of the local institution table into instList, then a
 * ViewPager shows mPgaeCount pages, one fragment each. Each fragment scans the shared instList for
 * rows whose page matches its 1-based position and binds each row's icon to the ImageView named by
 * that row and column. Tapping an icon calls resultInstitution, which sets RESULT_OK with the id
 * and finishes. makeSectionList must run before the adapter is set, because getCount and the
 * fragments read the list and page count it fills.
 */
package jp.jalberel;

import android.annotation.SuppressLint;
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

public class InstitutionActivity extends FragmentActivity {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    private DatabaseHelper dbHelper;
    /**
     * Every enabled institution row as a map of string fields; all page fragments read it through
     * the activity.
     */
    private ArrayList<HashMap<String, Object>> instList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<ArrayList<HashMap<String, Object>>> instBlockList = new ArrayList<ArrayList<HashMap<String, Object>>>();

    /**
     * Icons per page used by the page-count calculation in getPageCount.
     */
    private static final int ICON_MAX = 20;
    /**
     * Number of pages the pager reports; stays 1 when the table has no enabled rows.
     */
    private int mPgaeCount = 1;



    public InstitutionActivity() {
        dbHelper = new DatabaseHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.institution);

        // instList格納用リスト作成
        makeSectionList();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }





    // リスト作成
    private void makeSectionList() {

        // SQL文宣言
        String sql = "select * from institution where enable = 1 order by f_page, f_row, f_col";


        // データベースから値を読み出し
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows arrive sorted by page, then row, then column, so the last row read carries the last
        // page.
        Cursor cursor = db.rawQuery(sql,null);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        try {
            while (cursor.moveToNext()) {
                HashMap<String,Object> instMap = new HashMap<String, Object>();

                // データをマップに格納
                instMap.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
                // Page, row and column are kept as strings because the fragment matches the page
                // and builds resource names from them as text.
                instMap.put("page", cursor.getString(cursor.getColumnIndex("f_page")));
                instMap.put("row", cursor.getString(cursor.getColumnIndex("f_row")));
                instMap.put("col", cursor.getString(cursor.getColumnIndex("f_col")));
                instMap.put("name", cursor.getString(cursor.getColumnIndex("f_name")));
                instMap.put("icon", cursor.getString(cursor.getColumnIndex("f_icon")));


                // mPageを更新
                mPgaeCount = cursor.getInt(cursor.getColumnIndex("f_page"));

                // リストに格納
                Log.d("instData", "instData:" +instMap);
                instList.add(instMap);
            }

            Log.d("instList", "instList:" +instList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cursor and database are closed even when reading throws, leaving instList with the
            // rows read so far.
            cursor.close();
            db.close();
        }
    }





    // 医療機関をDBから読み込み、page数を計算
    private int getPageCount() {

        // SQL文宣言
        String sql = "select * from institution where enable = 1 order by f_group, f_sort";


        // データベースから値を読み出し
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        Map<String,Object> instData = new HashMap<String, Object>();

        try {
            while (cursor.moveToNext()) {

                // データをマップに格納
                instData.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
                instData.put("group", cursor.getString(cursor.getColumnIndex("f_group")));
                instData.put("sort", cursor.getString(cursor.getColumnIndex("f_sort")));
                instData.put("gname", cursor.getString(cursor.getColumnIndex("f_gname")));
                instData.put("name", cursor.getString(cursor.getColumnIndex("f_name")));
                instData.put("icon", cursor.getString(cursor.getColumnIndex("f_icon")));


                // リストに格納
                instList.add((HashMap<String, Object>) instData);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }


        // 1ページあたりICON_MAX個としてページ数を計算
        float page_count = (float)(Math.ceil(instList.size() / (float) ICON_MAX));
        // Page count is the entry count divided by ICON_MAX, rounded up: 45 entries give 45 / 20 =
        // 2.25, so 3 pages; 40 give exactly 2.
        mPgaeCount = (int)page_count;


        // The computed count is kept in mPgaeCount; the return value is always 0.
        return 0;
    }


    // デフォルトのオプションメニュー
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }







    // ページごとのフラグメントを作成するアダプター
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a DummySectionFragment (defined as a static nested class
            // below) with the page number as its lone argument.
            Fragment fragment = new DummySectionFragment();
            // Pager positions start at 0 but f_page values are matched from 1, hence position + 1
            // below.
            Bundle args = new Bundle();

            // フラグメントを作成
            args.putInt(DummySectionFragment.ARG_SECTION_POSITION, position + 1);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // Set by makeSectionList before the adapter is attached; the pager reads it to decide
            // how many fragments to request.
            return mPgaeCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Every position falls to the default branch, so titles read "Page 0", "Page 1", …,
            // one lower than the page number the fragment filters on.
            switch (position) {
                default:
                    return "Page " + position;
            }
        }


    }

    @SuppressLint("ValidFragment")
    public static class DummySectionFragment extends Fragment {
        /**
         * Bundle key for the 1-based page number a fragment shows.
         */
        public static final String ARG_SECTION_POSITION = "section_position";

        public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";	// ブロックのデータ

        public DummySectionFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);

            // Reads the activity's list directly, so the fragment must be attached to an
            // InstitutionActivity whose list is already loaded.
            for (Map<String,Object> insData : ((InstitutionActivity) getActivity()).instList) {
                // フラグメントにつけるページ数と一致したとき実行
                if (insData.get("page").equals(String.valueOf(getArguments().getInt(ARG_SECTION_POSITION)))) {
                    // A row with row 2 and col 3 binds to the view id named simg2_3 in the
                    // fragment layout; icon gives the drawable name.
                    final String resName = "simg" + insData.get("row") + "_" + insData.get("col");
                    final String resIcon = (String) insData.get("icon");

                    // getIdentifier returns 0 when no resource has the given name and type.
                    final Integer imageId = getResources().getIdentifier(resName, "id", getActivity().getPackageName());
                    final Integer resource = getResources().getIdentifier(resIcon, "drawable", getActivity().getPackageName());
                    // The id text must parse as an int; it is the value the click hands back to
                    // the caller.
                    final int imageNo = Integer.parseInt((String)insData.get("id"));

                    // 選択された画像の設定を行う
                    imageClick(rootView, imageId, resource, imageNo);

                }
            }

            return rootView;
        }

        private void imageClick(View rootView, Integer imageId, Integer resource, final int imageNo) {
            // Sets the icon and attaches a click that reports this row's id.
            ImageView imageView = (ImageView) rootView.findViewById(imageId);
            imageView.setImageResource(resource);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InstitutionActivity) getActivity()).resultInstitution(imageNo);
                }
            });

        }

    }


    // 医療機関の結果を返す
    public void resultInstitution(int ImageNo) {
        // A caller that started this activity for a result reads the chosen id from the "id"
        // extra.
        Intent intent = new Intent();
        intent.putExtra("id", ImageNo);
        Log.d("Institution","Institution resultInstitution ImageNo:" +ImageNo);


        // 正常終了、Activity.RESULT_CANCELEDなら異常終了
        setResult(RESULT_OK, intent);
        // Closing the activity delivers the result set above to the caller.
        finish();
    }
}
