/*
 * Builds a chooser list with a fixed prompt in row 0 and one row per entry of a map keyed by the
 * positions "1" through its size. Each inner map supplies "f_name" for the label and "f_parent" to
 * decide the row type. A non-empty "f_parent" gives a selectable placelist2 row, and an empty one
 * gives a disabled placelist1 row. The prompt row is always disabled.
 */
package jp.jalberel.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import jp.jalberel.R;

public class ObjAdpter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Map of entries keyed by list position as a string; the constructor replaces this initial
	 * empty map.
	 */
	private HashMap<String, HashMap<String, String>> obj = new HashMap<String, HashMap<String, String>>();


	public ObjAdpter(Context context,HashMap<String, HashMap<String, String>> HashMapData){
		mInflater = LayoutInflater.from(context);
		this.obj = HashMapData;
	}

	@Override
	public int getCount() {
		// Position 0 is reserved for the prompt, so map entries occupy positions 1 to size.
		return obj.size()+1;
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
	public boolean isEnabled(int position) {

		// Position 0 is tested first so the map, which has no "0" key, is never queried for the
		// prompt; for other rows, a non-empty "f_parent" alone makes the row selectable.
		if(position != 0 && obj.get(Integer.toString(position)).get("f_parent").length() > 0){
			return true;
		} else {
			return false;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Log.d("position", "position:" + position);

		if(position == 0){
			if(convertView == null || convertView.getId() != R.layout.placelist2){
				convertView = mInflater.inflate(R.layout.placelist2,null);
				holder = new ViewHolder();
				holder.placeName = (TextView)convertView.findViewById(R.id.placeName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Fixed prompt text, independent of the map contents.
			holder.placeName.setText("▼行動目的を選択");


		} else if(obj.get(Integer.toString(position)).get("f_parent").length() > 0){

			Log.d("position", "position:" + position);

			if(convertView == null || convertView.getId() != R.layout.placelist2){
				convertView = mInflater.inflate(R.layout.placelist2,null);
				holder = new ViewHolder();
				holder.placeName = (TextView)convertView.findViewById(R.id.placeName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.placeName.setText(obj.get(Integer.toString(position)).get("f_name"));

		} else {
			if(convertView == null || convertView.getId() != R.layout.placelist1){
				convertView = mInflater.inflate(R.layout.placelist1,null);
				holder = new ViewHolder();
				holder.placeName = (TextView)convertView.findViewById(R.id.placeName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// An entry with empty "f_parent" still shows its name but stays disabled.
			holder.placeName.setText(obj.get(Integer.toString(position)).get("f_name"));
		}

		return convertView;
	}

	class ViewHolder {
		TextView placeName;
	}

}
