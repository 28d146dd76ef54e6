/*
 * AsyncTask that holds an activity reference; its background step returns null and its completion
 * step only calls the AsyncTask default.
 */
package jp.jalberel;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

public class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {

	private Activity mainActivity;
	public AsyncHttpRequest(Activity mActivity){
		mainActivity = mActivity;
	}

	@Override
	protected String doInBackground(Uri.Builder... params) {
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}


}
