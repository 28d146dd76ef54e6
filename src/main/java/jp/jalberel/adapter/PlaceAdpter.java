/*
 * Drives a facility chooser list: row 0 is a prompt built from the crown string, and rows 1 to the
 * map's size show entries keyed by their position as decimal strings. Each entry's "f_parent"
 * decides both its layout and whether it can be picked. A non-empty value gives a selectable
 * placelist2 row, and an empty one gives a disabled placelist1 row. Several methods log the map
 * and the current names for debugging.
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

public class PlaceAdpter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this empty map with the caller's map, keyed "1", "2" and so on.
	 */
	private HashMap<String, HashMap<String, String>> place = new HashMap<String, HashMap<String, String>>();
	/**
	 * Text placed between the marker and the fixed suffix of the prompt row.
	 */
	private String crown;

	public PlaceAdpter(Context context,HashMap<String, HashMap<String, String>> HashMapData,String crown){
		mInflater = LayoutInflater.from(context);
		this.place = HashMapData;
		this.crown = crown;
	}

	@Override
	public int getCount() {
		Log.d("Place", "place:" + place);
		Log.d("Place", "size:" + (place.size()+1));
		// The extra row is the prompt at position 0; with 5 entries the list has 6 rows.
		return place.size()+1;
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

		// Because of the short circuit, the prompt at position 0 is rejected before any map
		// lookup; a row whose key or "f_parent" is absent throws NullPointerException.
		if( position != 0 && place.get(Integer.toString(position)).get("f_parent").length() > 0) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Log.d("position", "position:" + position);
		Log.d("Place", "position:" + position);
		// At position 0 this logs "null", because the map has no "0" key.
		Log.d("Place", "47:" + String.valueOf(place.get(Integer.toString(position))));
		if(position == 0){
			if(convertView == null || convertView.getId() != R.layout.placelist2){
				convertView = mInflater.inflate(R.layout.placelist2,null);
				holder = new ViewHolder();
				holder.placeName = (TextView)convertView.findViewById(R.id.placeName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Builds the prompt from crown, so a crown of "A" shows "▼A施設を選択".
			holder.placeName.setText("▼" + crown + "施設を選択");


		} else if(place.get(Integer.toString(position)).get("f_parent").length() > 0){

			Log.d("position", "position:" + position);

			if(convertView == null || convertView.getId() != R.layout.placelist2){
				convertView = mInflater.inflate(R.layout.placelist2,null);
				holder = new ViewHolder();
				holder.placeName = (TextView)convertView.findViewById(R.id.placeName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.placeName.setText(place.get(Integer.toString(position)).get("f_name"));
			Log.d("Place", "Adapterf_name:" + place.get(Integer.toString(position)).get("f_name"));

		} else {
			// Entries with empty "f_parent" use placelist1 and are disabled by isEnabled.
			if(convertView == null || convertView.getId() != R.layout.placelist1){
				convertView = mInflater.inflate(R.layout.placelist1,null);
				holder = new ViewHolder();
				holder.placeName = (TextView)convertView.findViewById(R.id.placeName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.placeName.setText(place.get(Integer.toString(position)).get("f_name"));
			Log.d("Place", "Adapterf_name:" + place.get(Integer.toString(position)).get("f_name"));
		}

		return convertView;
	}

	/**
	 * Keeps the single label view in the row tag for reuse.
	 */
	class ViewHolder {
		TextView placeName;
	}

}
