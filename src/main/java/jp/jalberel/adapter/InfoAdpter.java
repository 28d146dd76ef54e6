/*
 * Shows a list of titled, dated entries from a map keyed by decimal positions "0", "1" and so on,
 * where each value is an inner map holding "f_title" and "f_createtime". The row count equals the
 * map size, so the keys are read as a gap-free run from "0".
 */
package jp.jalberel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import jp.jalberel.R;

public class InfoAdpter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Replaced by the constructor argument, so the empty map built here is discarded.
	 */
	private HashMap<String, Object> info = new HashMap<String, Object>();


	public InfoAdpter(Context context,HashMap<String, Object> HashMapData){
		mInflater = LayoutInflater.from(context);
		info = HashMapData;
	}

	@Override
	public int getCount() {
		return info.size();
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
		if(convertView==null || convertView.getId()!=R.layout.inforow){
			convertView = mInflater.inflate(R.layout.inforow,null);
			holder = new ViewHolder();
			holder.Infotitle = (TextView)convertView.findViewById(R.id.infotitle);
			holder.InfoDate = (TextView)convertView.findViewById(R.id.infodate);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.Infotitle.setText((CharSequence)((HashMap)info.get(Integer.toString(position))).get("f_title"));
		// Only the first 10 characters of "f_createtime" are shown, and a shorter value throws
		// StringIndexOutOfBoundsException.
		holder.InfoDate.setText(((String)((HashMap)info.get(Integer.toString(position))).get("f_createtime")).substring(0, 10));
		return convertView;
	}

	/**
	 * Holds the title and date views between reuses through the row tag.
	 */
	class ViewHolder {
		TextView Infotitle;
		TextView InfoDate;
	}

}
