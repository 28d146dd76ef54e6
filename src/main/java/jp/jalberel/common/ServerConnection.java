/*
 * An AbstractData built without a Context; CommentListTest calls its PostData directly.
 */
package jp.jalberel.common;

import jp.co.fenralin.AbstractData;

/**
 * サーバ通信（送信はAbstractData.PostDataと同じ：フォーム項目"json"をBaseURL + 送信先へPOST）
 */
public class ServerConnection extends AbstractData {

	public ServerConnection() {
		// PostDataはContextを使わない
		super(null);
	}
}
