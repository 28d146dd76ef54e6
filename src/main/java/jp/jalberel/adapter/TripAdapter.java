/*
 * Lists saved trips from a shared TripClass, one row per entry, with its "TripDate" and
 * "TripEndDate" joined by an arrow in one text view and its "TripGoal" and "TripTime" in another.
 * The row count is a cached copy of trip.size() that starts at zero and changes only in
 * notifyDataSetChanged, so the list shows nothing until that is called. The class also carries
 * elapsed-time formatting helpers, TimeClac with HourCalc and MinuteCalc.
 */
package jp.jalberel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.jalberel.R;
import jp.jalberel.data.TripClass;

public class TripAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private TripClass trip;
	/**
	 * Cached row count; because getCount returns this instead of trip.size(), changes in the trip
	 * data appear only after notifyDataSetChanged.
	 */
	private int count= 0 ;


	public TripAdapter(Context context,TripClass TripData){
		mInflater = LayoutInflater.from(context);
		trip = TripData;
	}

	@Override
	public int getCount() {
		return count;
	}


	@Override
	public void notifyDataSetChanged() {
		// Observers are notified first, and the count is refreshed from trip.size() afterwards.
		super.notifyDataSetChanged();
		count=trip.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// All rows share the triplist layout, so any recycled view can be reused with its tagged
		// holder.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.triplist,null);
			holder = new ViewHolder();
			// TripDate is bound to bottomtext and TripGoal to toptext.
			holder.TripDate = (TextView)convertView.findViewById(R.id.bottomtext);
			holder.TripGoal = (TextView)convertView.findViewById(R.id.toptext);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.TripDate.setText(trip.getTrip(position,"TripDate") + " → " + trip.getTrip(position,"TripEndDate"));
		holder.TripGoal.setText(trip.getTrip(position,"TripGoal") + "  " + trip.getTrip(position,"TripTime"));
		return convertView;
	}


	/**
	 * Returns AfterTime minus BeforeTime, both in "yyyy-MM-dd HH:mm:ss", as text in the largest
	 * unit reached: 4000 s gives "1時間6分40秒", 600 s gives "10分0秒", and 59 s gives "59秒".
	 */
	public String TimeClac(String BeforeTime,String AfterTime){

		DateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date DATE1=null;
		Date DATE2=null;

		try {
			DATE1=simpleDateFormat.parse(BeforeTime);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}//日付1

		try {
			DATE2=simpleDateFormat.parse(AfterTime);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}//日付2

		Calendar cal1=Calendar.getInstance();
		Calendar cal2=Calendar.getInstance();

		cal1.setTime(DATE1);
		cal2.setTime(DATE2);
		long date1=cal1.getTimeInMillis();
		long date2=cal2.getTimeInMillis();//時間をミリ秒単位で取得
		// Whole seconds, with leftover milliseconds truncated by integer division.
		int date3 = (int) ((date2-date1) / 1000);

		String calDate;

		if (date3 / 3600 >= 1){
			calDate = HourCalc(Integer.toString(date3));
		}else if (date3 / 60 >= 1){
			calDate = MinuteCalc(Integer.toString(date3));
		}else{
			calDate =  date3 + "秒";
		}
		return calDate;
	}

	/**
	 * 3600 gives 1 hour with 0 left, so the result is "1時間0分0秒".
	 */
	public String HourCalc(String calDate){
		int Hour = Integer.parseInt(calDate) / 3600;
		String Minute = Integer.toString(Integer.parseInt(calDate) - Hour * 60 * 60);
		String time = Hour + "時間" + MinuteCalc(Minute);
		return time;
	}

	/**
	 * 125 gives 2 whole minutes and 5 seconds, so the result is "2分5秒".
	 */
	public String MinuteCalc(String calDate){
		int Minute = Integer.parseInt(calDate) / 60;
		String Sec = Integer.toString(Integer.parseInt(calDate) - Minute * 60);
		String time = Minute + "分" + Sec + "秒";
		return time;
	}

	class ViewHolder {
		TextView TripDate;
		TextView TripGoal;
	}
}
