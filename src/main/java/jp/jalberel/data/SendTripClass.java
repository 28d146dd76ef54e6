/*
 * Holds one trip's fields, turns them into a keyed map with getSendData, and writes such a map as
 * a row of the local trip table or clears that table. insertData reads the same keys that
 * getSendData writes, so a map from getSendData can be passed straight to insertData. Both
 * database methods open a writable database, run one statement inside a transaction, and close it
 * again before returning.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SendTripClass implements  java.io.Serializable{
	private static final long serialVersionUID = -1494082129681254119L;

	/**
	 * Replaced on every insertData or deleteData call; it keeps only the helper made by the latest
	 * call.
	 */
	private DatabaseHelper DBO;

	private String mTripid;
	private String mAccount;
	private String mResearchid;
	private String mMovegoal;
	private String mStartDate;
	private String mStartCode;
	private String mEndDate;
	private String mEndCode;
	private String mAndroid_iOS;
	private String mOs;
	private String mAppVersion;
	private String mCarrier;

	/**
	 * One map serves every getSendData call, so each call overwrites the same keys in it rather
	 * than building a new map.
	 */
	private HashMap<String, String> mTripData = new HashMap<String,String>();

	public String getmAccount() {
		return mAccount;
	}

	public void setmAccount(String account) {
		mAccount = account;
	}

	public String getTripid() {
		return mTripid;
	}

	public void setTripid(String Tripid) {
	    mTripid = Tripid;
	}

	public String getmResearchid() {
		return mResearchid;
	}

	public void setmResearchid(String researchid) {
		mResearchid = researchid;
	}

	public String getmMovegoal() {
		return mMovegoal;
	}

	public void setmMovegoal(String movegoal) {
		mMovegoal = movegoal;
	}

	public String getmStartDate() {
		return mStartDate;
	}

	public void setmStartDate(String startDate) {
		mStartDate = startDate;
	}

	public String getmStartCode() {
		return mStartCode;
	}

	public void setmStartCode(String startCode) {
		mStartCode = startCode;
	}

	public String getmEndDate() {
		return mEndDate;
	}

	public void setmEndDate(String endDate) {
		mEndDate = endDate;
	}

	public String getmEndCode() {
		return mEndCode;
	}

	public void setmEndCode(String endCode) {
		mEndCode = endCode;
	}

	public String getmAndroid_iOS() {
		return mAndroid_iOS;
	}

	public void setmAndroid_iOS(String android_iOS) {
		mAndroid_iOS = android_iOS;
	}

	public String getmOs() {
		return mOs;
	}

	public void setmOs(String os) {
		mOs = os;
	}

	public String getmAppVersion() {
		return mAppVersion;
	}

	public void setmAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	public String getCarrier() {
		return mCarrier;
	}

	public void setCarrier(String Carrier) {
	    mCarrier = Carrier;
	}

	/**
	 * Copies all eleven fields under their send keys and returns the shared map itself, not a
	 * copy. Unset fields are stored as null values.
	 */
	public HashMap<String, String> getSendData(){
	    mTripData.put("id", mTripid);
	    mTripData.put("researchid", mResearchid);
	    mTripData.put("movegoal", mMovegoal);
	    mTripData.put("start_date", mStartDate);
	    mTripData.put("start_code", mStartCode);
	    mTripData.put("end_date", mEndDate);
	    mTripData.put("end_code", mEndCode);
	    mTripData.put("android_ios", mAndroid_iOS);
	    mTripData.put("os", mOs);
	    mTripData.put("appversion", mAppVersion);
	    mTripData.put("carrier", mCarrier);

		return mTripData;
	}

	/**
	 * Binds the map's values in column order and stamps createtime and updatetime with one
	 * timestamp, so the two are equal on insert. A key missing from the map gives a null argument
	 * for its column.
	 */
	public boolean insertData(HashMap<String, String> TripData, Context con) {
	    DBO = new DatabaseHelper(con);

	    Date date1 = new Date();
	    // The quoted dashes and space are literal text, giving a pattern like year-month-day
	    // hour:minute:second in the device's default time zone.
	    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	    String dateString = sdf1.format(date1);

	    String sqlstr;

		SQLiteDatabase db = DBO.getWritableDatabase();
		db.beginTransaction();
		sqlstr = "insert into trip("
	            +"f_id"
	            +",f_researchid"
	            +",f_movegoal"
	            +",f_start_date"
	            +",f_start_code"
	            +",f_end_date"
	            +",f_end_code"
	            +",f_android_ios"
	            +",f_os"
	            +",f_appversion"
	            +",f_carrier"
	            +",createtime"
	            +",updatetime"
	            +",enable)"
	            +"Values";
		// values are bound as parameters so quotes in the data cannot break the statement
		sqlstr += "(?,?,?,?,?,?,?,?,?,?,?,?,?,1);";
		// The order here must match the column list above: eleven map values, then the timestamp
		// twice.
		Object[] bindArgs = {
				TripData.get("id"),
				TripData.get("researchid"),
				TripData.get("movegoal"),
				TripData.get("start_date"),
				TripData.get("start_code"),
				TripData.get("end_date"),
				TripData.get("end_code"),
				TripData.get("android_ios"),
				TripData.get("os"),
				TripData.get("appversion"),
				TripData.get("carrier"),
				dateString,
				dateString};
		Log.d("Tripsqlstr","Tripsqlstr:"+sqlstr);
        // If execSQL throws, the transaction ends without being marked successful, so the insert
        // is rolled back. The database is closed and the exception propagates.
        try {
			db.execSQL(sqlstr, bindArgs);
			db.setTransactionSuccessful();
        }finally {
			db.endTransaction();
			db.close();
        }
		// Reached only when no exception was thrown, so the method never returns false.
		return true;
	}

/**
 * Has no where clause, so it removes every row of the trip table in one transaction.
 */
public boolean deleteData(Context con) {
        DBO = new DatabaseHelper(con);
        String sqlstr;

        SQLiteDatabase db = DBO.getWritableDatabase();
        db.beginTransaction();
        sqlstr = "delete"
                +" from"
                +" trip";

        try {
            db.execSQL(sqlstr);
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
            db.close();
        }

        return true;
    }
}
