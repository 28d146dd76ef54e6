/*
 * Base activity with three helpers for subclasses: a fresh AbstractData bound to the application
 * context, a static network check, and a lookup of running services by short class name. It keeps
 * no state of its own.
 */
package jp.co.fenralin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

public class AbstractActivity extends Activity {

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * アプリ共通の情報格納クラスを取得する
     * */
    public AbstractData getAD()
    {
        // A new instance is made on each call, so a table name set on one result is not seen by
        // the next call.
        return new AbstractData(getApplicationContext());
    }

    /**
     * ネットワーク接続が確認できるかチェック
     * */
    public	static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so false is returned without reading
        // NetworkInfo.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return cm.getActiveNetworkInfo().isConnected();
        }else {
            return false;
        }
    }

    /**
     * サービスが起動しているかチェック
     * */
    public	boolean isService(String ServiceName){
        // Compared with the short class name, which for a service in the app's own package starts
        // with a dot; isService("NoGpsRecordingService") looks for
        // ".service.NoGpsRecordingService".
        String getServiceName  = ".service." + ServiceName;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // At most 1000 running services are scanned, and the first name match returns true.
        List<ActivityManager.RunningServiceInfo> runningService = am.getRunningServices(1000);
        if(runningService != null){
            Iterator<ActivityManager.RunningServiceInfo> it = runningService.iterator();
            while(it.hasNext()){
                ActivityManager.RunningServiceInfo srvInfo = it.next();
                if( srvInfo.service.getShortClassName().equals(getServiceName)){
                    return true;
                }
            }
        }
        return false;
    }
}
