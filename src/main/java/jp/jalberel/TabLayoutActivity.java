/*
 * Builds the app's main screen as a tab host with five tabs (home, trip, history, comment,
 * settings), each running its own activity inside the tab. initTabs gives every tab a custom
 * indicator made by the inner view class from an icon and a label, then selects the starting tab
 * from the optional "tab" intent extra.
 */
package jp.jalberel;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class TabLayoutActivity extends TabActivity {

    /**
     * Index of the tab to show first; it stays 0 when no "tab" extra is passed.
     */
    int tabnum;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        
        initTabs();

                
    }

      protected void initTabs() {
        /* タブの設定 */
      
        
        TabHost tabHost = getTabHost();
     // インテントを受ける 
        Intent intent = getIntent();
        // The extra arrives as a string; a value that is not a number makes parseInt throw
        // NumberFormatException.
        String tab = intent.getStringExtra("tab");
        if(tab != null) {
            tabnum = Integer.parseInt(tab);
        }
        
        /* Tab1にアイコン画像と説明を追加 */
        View tabview1 = new MyView(this,"ホーム",R.drawable.ic_tab_home);
        
        /* Tab2にアイコン画像と説明を追加 */
        View tabview2 = new MyView(this,"トリップ",R.drawable.ic_tab_trip);
                
        /* Tab3にアイコン画像と説明を追加 */
        View tabview3 = new MyView(this,"履歴",R.drawable.ic_tab_history);
        
        /* Tab4にアイコン画像と説明を追加 */
        View tabview4 = new MyView(this,"コメント",R.drawable.ic_tab_comment);

        /* Tab5にアイコン画像と説明を追加 */
        View tabview5 = new MyView(this,"設定",R.drawable.ic_tab_setting);
        
        /* タブの中身の設定 */
        Intent intent1 = new Intent().setClass(this, HomeActivity.class);
        // Tabs are added in a fixed order, so the index given to setCurrentTab below matches this
        // order, with home at 0.
        TabSpec spec = tabHost.newTabSpec("Tab1").setIndicator(tabview1).setContent(intent1);
        tabHost.addTab(spec);

        /* タブの中身の設定 */
        Intent intent2 = new Intent().setClass(this, TripStartActivity.class);
        spec = tabHost.newTabSpec("Tab2").setIndicator(tabview2).setContent(intent2);
        tabHost.addTab(spec);

          /* タブの中身の設定 */
        Intent intent3 = new Intent().setClass(this, GPSLoggerActivity.class);
        spec = tabHost.newTabSpec("Tab3").setIndicator(tabview3).setContent(intent3);
        tabHost.addTab(spec);

        /* タブの中身の設定 */
        Intent intent4 = new Intent().setClass(this, UploadActivity.class);
        spec = tabHost.newTabSpec("Tab4").setIndicator(tabview4).setContent(intent4);
        tabHost.addTab(spec);
        
        /* タブの中身の設定 */
        Intent intent5 = new Intent().setClass(this, ProfileActivity.class);
        spec = tabHost.newTabSpec("Tab5").setIndicator(tabview5).setContent(intent5);
        tabHost.addTab(spec);
        
        // Only 0 to 4 select a tab directly; any other number, such as "7" or "-1", falls back to
        // the home tab.
        if(tabnum == 0){
            tabHost.setCurrentTab(0);
        }else if(tabnum == 1){
            tabHost.setCurrentTab(1);
        }else if(tabnum == 2){
            tabHost.setCurrentTab(2);
        }else if(tabnum == 3){
            tabHost.setCurrentTab(3);
        }else if(tabnum == 4){
            tabHost.setCurrentTab(4);
        }else{
            tabHost.setCurrentTab(0);
        }
    
    }

    /**
     * Tab indicator that wraps the inflated tabwidget layout, so every tab shows an icon above its
     * label.
     */
    private class MyView extends FrameLayout{
      
        private LayoutInflater inflater;

        /**
         * Gets the inflater that the labelled constructor needs; that constructor calls this one
         * first so the inflater exists before inflating.
         */
        public MyView(Context context){
            super(context);
            inflater = LayoutInflater.from(context);
        }

        public MyView(Context context,String text,int resId){
            this(context);

            /* タブのレイアウトと同じものを読み込む */
            View view = inflater.inflate(R.layout.tabwidget, null);

            /* レイアウト->アイコン->タブに画像表示のため、ImageViewのインスタンス化 */
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            
            /* タブにアイコン画像を表示 */
            icon.setImageResource(resId);

            /* TextViewのインスタンス化 */
            TextView tv = (TextView)view.findViewById(R.id.text);

            /* タブに文字を表示 */
            tv.setText(text);

            /* ビューを追加 */
            addView(view);
        }
    }

}
