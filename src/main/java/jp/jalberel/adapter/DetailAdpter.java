/*
 * Feeds a list view that shows one trip as alternating rows, reading text from a shared TripClass
 * by entry index and field name. Row 0 shows the trip's goal. Odd rows show one entry's "chan",
 * "next" and "sub" values. Even rows from 2 show an entry's "access" value and the elapsed time
 * between two consecutive entries' "chan" timestamps, which TimeClac computes with HourCalc and
 * MinuteCalc. The row count is fixed when the adapter is built and is not derived from the trip
 * data.
 */
package jp.jalberel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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

public class DetailAdpter extends BaseAdapter{

	private LayoutInflater mInflater;
	private TripClass trip;
	/**
	 * Number of rows reported to the list, taken as given from the caller.
	 */
	private int RowsCount;

	public DetailAdpter(Context context,int Rows_Count,TripClass TripData){
		mInflater = LayoutInflater.from(context);
		RowsCount = Rows_Count;
		trip= TripData;
	}

	@Override
	public int getCount() {
		return RowsCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, since rows have no separate item object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("position", "position:" + position);
		ViewHolder holder;
		// The header row reads the "goal" field of entry 0, because position is 0 here.
		if(position==0){
			Log.d("position", "行動目的");
			if(convertView==null || convertView.getId()!=R.layout.triprow0){
				convertView = mInflater.inflate(R.layout.triprow0,null);
				holder = new ViewHolder();
				holder.TripDate = (TextView)convertView.findViewById(R.id.toptext);
				holder.TripDate.setText(trip.getTrip(position,"goal"));
				holder.TripDate.setTextColor(Color.WHITE);
			}

		}else if(position%2==0){
			Log.d("position", "１列目");
			if(convertView==null || convertView.getId()!=R.layout.triprow1){
				convertView = mInflater.inflate(R.layout.triprow1,null);
				holder = new ViewHolder();
				holder.TripDate = (TextView)convertView.findViewById(R.id.toptext);
				holder.TripRoute = (TextView)convertView.findViewById(R.id.bottomtext);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.TripDate.setText(trip.getTrip(position/2-1,"access"));
			holder.TripRoute.setText(TimeClac(trip.getTrip(position/2-1,"chan"),trip.getTrip(position/2,"chan")));
		}else{
			Log.d("position", "２列目");
			Log.d("position", "position" + (position/2-1));
			if(convertView==null || convertView.getId()!=R.layout.triprow2){
				convertView = mInflater.inflate(R.layout.triprow2,null);
				holder = new ViewHolder();
				holder.TripDate = (TextView)convertView.findViewById(R.id.toptext);
				holder.TripRoute = (TextView)convertView.findViewById(R.id.bottomtext);
				holder.TripStutas = (TextView)convertView.findViewById(R.id.righttext);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.TripDate.setText(trip.getTrip((position+1)/2-1,"chan"));
			holder.TripRoute.setText(trip.getTrip((position+1)/2-1,"next"));
			if(trip.getTrip((position+1)/2-1,"next").equals("乗換")){
				holder.TripRoute.setTextColor(Color.BLUE);
			}
			holder.TripStutas.setText(trip.getTrip((position+1)/2-1,"sub"));
		}
		return convertView;
	}


	/**
	 * Parses both strings as "yyyy-MM-dd HH:mm:ss", takes the whole-second difference AfterTime
	 * minus BeforeTime, and formats it with the largest unit reached: 3725 s goes through HourCalc
	 * to "1時間2分5秒", 90 s gives "1分30秒", and 45 s gives "45秒". A negative difference passes neither
	 * unit test and comes back as plain seconds, such as "-30秒".
	 */
	public String TimeClac(String BeforeTime,String AfterTime){

		DateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date DATE1=null;
		Date DATE2=null;

		try {
			DATE1=simpleDateFormat.parse(BeforeTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}//日付1

		try {
			DATE2=simpleDateFormat.parse(AfterTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}//日付2

		Calendar cal1=Calendar.getInstance();
		Calendar cal2=Calendar.getInstance();

		cal1.setTime(DATE1);
		cal2.setTime(DATE2);
		long date1=cal1.getTimeInMillis();
		long date2=cal2.getTimeInMillis();//時間をミリ秒単位で取得
		// Integer division drops leftover milliseconds, and the int cast holds differences up to
		// about 68 years of seconds.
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
	 * Splits a second count into whole hours and leftover seconds, and MinuteCalc then splits the
	 * leftover: 7260 gives 2 hours with 60 left, so the result is "2時間1分0秒".
	 */
	public String HourCalc(String calDate){
		int Hour = Integer.parseInt(calDate) / 3600;
		String Minute = Integer.toString(Integer.parseInt(calDate) - Hour * 60 * 60);
		String time = Hour + "時間" + MinuteCalc(Minute);
		return time;
	}

	/**
	 * Always shows both minutes and seconds, even when one is zero: 61 gives "1分1秒" and 30 gives
	 * "0分30秒".
	 */
	public String MinuteCalc(String calDate){
		int Minute = Integer.parseInt(calDate) / 60;
		String Sec = Integer.toString(Integer.parseInt(calDate) - Minute * 60);
		String time = Minute + "分" + Sec + "秒";
		return time;
	}

	/**
	 * Keeps a row's text views in the row's tag so recycled rows skip findViewById; which fields
	 * are filled depends on the row layout.
	 */
	class ViewHolder {
		TextView TripDate;
		TextView TripRoute;
		TextView TripStutas;
	}
}
