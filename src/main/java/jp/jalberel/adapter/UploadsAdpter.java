/*
 * Lists upload records from a shared UploadsClass, one row per entry, showing its "f_datetime",
 * its comment, a camera icon when a photo value is present, and a place line. Missing comments and
 * places fall back to fixed placeholder text. As in the trip list, the row count is cached, starts
 * at zero, and is refreshed only by notifyDataSetChanged.
 */
package jp.jalberel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.jalberel.R;
import jp.jalberel.data.UploadsClass;

public class UploadsAdpter extends BaseAdapter{

	private LayoutInflater mInflater;
	private UploadsClass uploads;
	/**
	 * Set from uploads.size() in notifyDataSetChanged; until then getCount reports no rows.
	 */
	private int count= 0 ;


	public UploadsAdpter(Context context,UploadsClass UploadData){
		mInflater = LayoutInflater.from(context);
		uploads = UploadData;
	}

	@Override
	public int getCount() {
		return count;
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		count=uploads.size();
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
		// Every row uses the uploadlist layout, so a recycled view is always reused with its
		// tagged holder.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.uploadlist,null);
			holder = new ViewHolder();
			holder.UploadDate = (TextView)convertView.findViewById(R.id.toptext);
			holder.UploadText = (TextView)convertView.findViewById(R.id.centertext);
			holder.UploadLoc =(TextView)convertView.findViewById(R.id.bottomtext);
			holder.imageflg = (ImageView)convertView.findViewById(R.id.imageflg);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.UploadDate.setText(uploads.getUpload(position,"f_datetime"));
		// A null or empty comment shows the fixed placeholder コメントなし.
		if(uploads.getUpload(position,"f_comment")!=null && uploads.getUpload(position,"f_comment").length()>0){
			holder.UploadText.setText(uploads.getUpload(position,"f_comment"));
		}else{
			holder.UploadText.setText("コメントなし");
		}
		// The icon shows only when "f_photo" is longer than 4 characters, so an empty value or the
		// literal "null" hides it. Setting GONE in the else branch also hides an icon left visible
		// on a recycled row.
		if(uploads.getUpload(position,"f_photo").length()>4){
			holder.imageflg.setImageResource(R.drawable.camera);
			holder.imageflg.setVisibility(View.VISIBLE);
		}else{
			holder.imageflg.setVisibility(View.GONE);
		}
		// The string "null", an empty value and the placeholder 計測地不明 itself all show 計測地不明; any
		// other place gets 付近 appended.
		if (!uploads.getUpload(position,"f_place").equals("null") && uploads.getUpload(position,"f_place").length()>0 && !uploads.getUpload(position,"f_place").equals("計測地不明")){
			holder.UploadLoc.setText(uploads.getUpload(position,"f_place") + "付近");
		}else{
			holder.UploadLoc.setText("計測地不明");
		}
		return convertView;
	}

	/**
	 * Holds the three text views and the icon so getView can refill a recycled row.
	 */
	class ViewHolder {
		TextView UploadDate;
		ImageView imageflg;
		TextView UploadText;
		TextView UploadLoc;
	}
}
