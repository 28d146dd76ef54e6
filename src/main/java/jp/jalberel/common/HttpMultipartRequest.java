/*
 * Builds a multipart/form-data body by hand: one text part per map entry, then one file part
 * copied from filePath in 4096-byte chunks, then the closing boundary. send() returns the response
 * lines joined without line breaks for codes below 400. It returns an empty string for 400 and
 * above, and null on any IOException, such as a missing file.
 */
package jp.jalberel.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-dataでテキスト項目とファイル1つをサーバへPOSTする。
 * 送信先はAbstractDataと同じBaseURL + "tduploadgpszip"。
 */
public class HttpMultipartRequest {
	/**
	 * Read from a system property, with a built-in default when the property is unset.
	 */
	private static final String BaseURL = System.getProperty("jalberel.server", "http://server.example/smartphone/");
	private static final String Url = "tduploadgpszip";
	/**
	 * Must not appear inside any part's content, or the server would split the body at that point.
	 */
	private static final String BOUNDARY = "----HttpMultipartRequestBoundary";

	private Map<String, String> textValue;
	private String fileField;
	private String filePath;

	public HttpMultipartRequest(Map<String, String> textValue, String fileField, String filePath) {
		this.textValue = textValue;
		this.fileField = fileField;
		this.filePath = filePath;
	}

	/**
	 * 送信してレスポンス本文を返す。通信できなかった場合はnull（AbstractData.PostDataと同じ）
	 */
	public String send() {
		String sReturn = "";
		try {
			File file = new File(filePath);
			HttpURLConnection conn = (HttpURLConnection) new URL(BaseURL + Url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// テキスト項目
			for (Map.Entry<String, String> entry : textValue.entrySet()) {
				out.writeBytes("--" + BOUNDARY + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
				// Values go out as UTF-8 bytes, while writeBytes keeps only the low eight bits of
				// each char and is used for the header lines.
				out.write(entry.getValue().getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}
			// ファイル
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"\r\n");
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The leading CRLF ends the file bytes, and the trailing "--" marks the final
			// boundary.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			//レスポンスを受け取る
			if (conn.getResponseCode() < 400) {
				InputStream objStream = conn.getInputStream();
				BufferedReader objBuf = new BufferedReader(new InputStreamReader(objStream));
				StringBuilder objJson = new StringBuilder();
				String sLine;
				while ((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			}
			// Also reached for codes of 400 and above, where the body is not read and sReturn
			// stays empty.
			conn.disconnect();
			Log.d("sReturn", "sReturn:" + sReturn);
		} catch (IOException e) {
			sReturn = null;
		}
		return sReturn;
	}
}
