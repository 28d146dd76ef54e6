/*
 * Merges one entry into a caller-supplied send map. "trip" replaces the trip entry, while "moving"
 * and "gpsinfo" add under Key2 to maps held on this instance, so entries accumulate across calls
 * and the same map object is stored each time. Any other Key1 leaves the map unchanged.
 */
package jp.jalberel.data;

import java.util.HashMap;

public class SendDataClass {
	String mTripid;
	String mResearchid;
	String mStartDate;
	String mEndDate;
	String mStartCode;
	String mEndCode;
	String mMovegoal;

	HashMap<String, String> mTripData = new HashMap<String, String>();
	HashMap<String, HashMap> mMovingData = new HashMap<String, HashMap>();
	HashMap<String, HashMap> mGPSinfoData = new HashMap<String, HashMap>();

	HashMap<String, String> nodeItem = new HashMap<String, String>();


	public HashMap<String, HashMap> setItem(String Key1,String Key2,HashMap hashmap,HashMap mSendData){

			if(Key1 =="trip"){

				mSendData.put("trip", hashmap);
			}else if(Key1=="moving"){
				mMovingData.put(Key2,hashmap);
				mSendData.put("moving", mMovingData);
			}else if(Key1=="gpsinfo"){
				mGPSinfoData.put(Key2,hashmap);
				mSendData.put("gpsinfo", mGPSinfoData);
			}
			return mSendData;
	}
}
